package com.example.myapplication.ui.courses

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.myapplication.model.Course
import com.example.myapplication.model.CourseTimeSlot
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * 課程詳細對話框內容的 [ColumnScope] 擴展，接收 Dialog 的狀態與回呼參數。
 */
@Composable
internal fun ColumnScope.CourseDetailContent(
    course: Course,
    activeTimeSlots: List<CourseTimeSlot>,
    hasMultipleTimeSlots: Boolean,
    selectedTimeSlotId: MutableState<Int?>,
    context: Context,
    onEnroll: (Int?, (Boolean) -> Unit) -> Unit,
    onDismiss: () -> Unit,
    isEnrolling: MutableState<Boolean>,
) {
    // The whole body scrolls, so a long description does not push the enroll button out of reach.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 關閉按鈕
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top
        ) {
            IconButton(onClick = onDismiss) {
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = "關閉",
                    tint = Color.Gray
                )
            }
        }

        // 課程圖片（相對路徑補上站點前綴）
        val imageUrl = course.image?.let { image ->
            if (image.startsWith("http")) {
                image
            } else {
                "https://courses.example/${image.removePrefix("/")}"
            }
        }

        AsyncImage(
            model = imageUrl,
            contentDescription = null,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .clip(RoundedCornerShape(16.dp)),
            contentScale = ContentScale.Crop,
            placeholder = painterResource(android.R.drawable.ic_menu_gallery)
        )

        Spacer(modifier = Modifier.height(16.dp))

        // 課程標題
        Text(
            text = course.name,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
            color = Color(0xFF2196F3)
        )

        Spacer(modifier = Modifier.height(16.dp))

        // 價格資訊
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Locale.ENGLISH keeps the decimal point as "." whatever the device locale. The first
            // "$" is a literal dollar sign, so 12.5 shows as "原價：$12.50".
            Text(
                text = "原價：$${String.format(Locale.ENGLISH, "%.2f", course.regularPrice)}",
                fontSize = 16.sp,
                color = Color.Gray
            )
            Text(
                text = "會員價：$${String.format(Locale.ENGLISH, "%.2f", course.memberPrice)}",
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                color = Color.Red
            )
        }

        Spacer(modifier = Modifier.height(16.dp))

        // 地點和時間資訊
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A blank location is treated the same as a missing one, so no empty chip is drawn.
            if (!course.location.isNullOrBlank()) {
                Surface(
                    shape = RoundedCornerShape(20.dp),
                    color = Color(0xFFE3F2FD)
                ) {
                    Text(
                        text = course.location,
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                        fontSize = 14.sp
                    )
                }
            }

            // 顯示時間（優先使用最早的時間段，否則使用 course_time）
            val timeToDisplay = if (activeTimeSlots.isNotEmpty()) {
                // 直接找到最早的時間段，只顯示最早的一個
                val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                activeTimeSlots.minByOrNull { slot ->
                    try {
                        // Slots are ordered by parsed start time. A null parse result or a parse
                        // exception maps to Long.MAX_VALUE, so unreadable times sort last. If
                        // every slot is unreadable, the first slot in the list wins. The raw
                        // startTime string is shown, not a reformatted one.
                        dateFormat.parse(slot.startTime)?.time ?: Long.MAX_VALUE
                    } catch (e: Exception) {
                        Long.MAX_VALUE
                    }
                }?.startTime
            } else if (!course.courseTime.isNullOrBlank()) {
                course.courseTime
            } else {
                null
            }

            // This is null only when there are no active slots and courseTime is null or blank.
            // The time chip is then left out, and the location chip may show alone.
            if (timeToDisplay != null) {
                Surface(
                    shape = RoundedCornerShape(20.dp),
                    color = Color(0xFFF3E5F5)
                ) {
                    Text(
                        text = timeToDisplay,
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                        fontSize = 14.sp
                    )
                }
            }
        }

        // 時間段選擇
        if (activeTimeSlots.isNotEmpty()) {
            Spacer(modifier = Modifier.height(16.dp))
            Text(
                text = if (hasMultipleTimeSlots) "請選擇時段" else "時段",
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(8.dp))

            activeTimeSlots.forEach { slot ->
                val isSelected = selectedTimeSlotId.value == slot.id
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 8.dp)
                        .clickable {
                            // With a single slot, taps do nothing, so selectedTimeSlotId keeps
                            // whatever value the caller gave it.
                            if (hasMultipleTimeSlots) {
                                selectedTimeSlotId.value = slot.id
                            }
                        },
                    shape = RoundedCornerShape(12.dp),
                    color = if (isSelected) Color(0xFFE3F2FD) else Color(0xFFF5F5F5),
                    border = if (isSelected) BorderStroke(2.dp, Color(0xFF2196F3)) else null
                ) {
                    Text(
                        text = slot.startTime,
                        modifier = Modifier.padding(16.dp),
                        fontSize = 16.sp,
                        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
                    )
                }
            }
        }

        // 課程簡介
        if (!course.description.isNullOrBlank()) {
            Spacer(modifier = Modifier.height(16.dp))
            HorizontalDivider()
            Spacer(modifier = Modifier.height(16.dp))
            Text(
                text = "課程簡介",
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = course.description,
                fontSize = 14.sp,
                color = Color(0xFF424242),
                lineHeight = 24.sp
            )
        }

        Spacer(modifier = Modifier.height(24.dp))

        // 報名按鈕
        if (!isCourseCompleted(course)) {
            // With zero or one slot the button is always ready. With several, a slot must be
            // picked first.
            val isReadyToEnroll =
                if (hasMultipleTimeSlots) selectedTimeSlotId.value != null else true

            Button(
                onClick = {
                    if (hasMultipleTimeSlots && selectedTimeSlotId.value == null) {
                        // The button is already disabled in this state; this repeats the same rule
                        // inside the click handler.
                        Toast.makeText(context, "請選擇一個時段", Toast.LENGTH_SHORT).show()
                    } else {
                        // This is set before onEnroll runs, so the button is disabled right away
                        // and a second tap cannot submit again while the first request is in
                        // flight.
                        isEnrolling.value = true
                        // A null id is passed when there are no slots, or one slot that was never
                        // selected. The callback always clears isEnrolling. The dialog closes only
                        // on success; on failure it stays open and the button becomes active
                        // again.
                        onEnroll(selectedTimeSlotId.value) { enrolled ->
                            isEnrolling.value = false
                            if (enrolled) {
                                onDismiss()
                            }
                        }
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp),
                enabled = isReadyToEnroll && !isEnrolling.value,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (isReadyToEnroll && !isEnrolling.value) {
                        // The colour follows the same condition as enabled, so a disabled button
                        // is always grey.
                        Color(0xFF2196F3)
                    } else {
                        Color.Gray
                    }
                )
            ) {
                // While a request is in flight the label is replaced by a spinner. The button
                // stays disabled, so the spinner cannot be tapped.
                if (isEnrolling.value) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                            color = Color.White,
                            strokeWidth = 2.dp
                        )
                        Text(
                            text = "處理中...",
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                } else {
                    Text(
                        text = "報名課程",
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        } else {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp),
                shape = RoundedCornerShape(12.dp),
                color = Color(0xFFE0E0E0)
            ) {
                Box(
                    contentAlignment = Alignment.Center,
                    modifier = Modifier.fillMaxSize()
                ) {
                    Text(
                        text = "課程已完成",
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        color = Color.Gray
                    )
                }
            }
        }
    }
}
