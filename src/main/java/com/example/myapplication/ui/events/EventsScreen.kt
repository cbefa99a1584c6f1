/*
 * Shows the list of events, lets the user open one, pick a time slot and register for it.
 * EventsScreen reads the event list from EventsViewModel. It fetches the user's enrollments
 * through UserRepository, and registration goes through the same repository. EventsScreen filters
 * the events and renders each one with EventCard. Clicking a card stores the event in local state,
 * which opens EventDetailDialog. The dialog returns the chosen time slot id through onRegister,
 * and the screen then handles pricing, the network call, refreshing and result messages.
 * formatDate and isEventCompleted are shared helpers: the first turns stored timestamps into
 * display text, the second hides events whose latest time has already passed.
 */
package com.example.myapplication.ui.events

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.example.myapplication.model.Event
import com.example.myapplication.repository.UserRepository
import com.example.myapplication.util.SharedPreferencesHelper
import com.example.myapplication.viewmodel.EventsViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Screen composable that owns all dialog, message and enrollment state. The ViewModel is obtained
 * through viewModel(), so by default it is scoped to the current ViewModelStoreOwner and outlives
 * recompositions.
 */
@Composable
fun EventsScreen(
    viewModel: EventsViewModel = viewModel()
) {
    // Every new uiState emission recomposes the screen, so the when-branches below always reflect
    // the latest loading, error and events values.
    val uiState by viewModel.uiState.collectAsState()
    // A non-null value means the detail dialog is shown for that event. Setting it back to null
    // closes the dialog, from a dismiss or after a successful registration.
    val selectedEvent = remember { mutableStateOf<Event?>(null) }
    val context = LocalContext.current
    // Remembered, so one repository instance serves both the initial enrollment load and every
    // registration while the screen stays composed.
    val repository = remember { UserRepository() }
    // Coroutines launched from this scope are tied to the screen's composition. A registration
    // still in flight is cancelled if EventsScreen leaves composition.
    val coroutineScope = rememberCoroutineScope()
    // True only between starting a registration call and receiving its result. It is passed down
    // to disable the dialog's register button and change its label.
    val isRegistering = remember { mutableStateOf(false) }
    // Holding a value shows the error AlertDialog near the end of this function, and clearing it
    // to null hides that dialog again.
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // Holding a value triggers a single long Toast through a LaunchedEffect, which then clears
    // this state back to null.
    val successMessage = remember { mutableStateOf<String?>(null) }
    
    // 已报名的活动ID集合
    val enrolledEventIds = remember { mutableStateOf<Set<Int>>(emptySet()) }
    
    // 获取用户ID
    val userData = remember { SharedPreferencesHelper.getUser(context) }
    // A missing key or a value that is not a String both give an empty id. The enrollment load
    // below is skipped in that case.
    val userId = (userData["userId"] as? String) ?: ""
    
    // 加载用户已报名的活动记录
    LaunchedEffect(userId) {
        // With no user id, no request is made and enrolledEventIds stays empty, so every event's
        // dialog shows the not-enrolled banner.
        if (userId.isNotEmpty()) {
            // The effect is keyed on userId, so this fetch runs on first composition and again
            // only when the id read from preferences changes.
            val enrollmentsResult = repository.getUserEventEnrollments(userId)
            if (enrollmentsResult.isSuccess) {
                val enrollments = enrollmentsResult.getOrThrow()
                // Only the event ids are kept, and duplicate enrollments for one event collapse
                // into one set entry. The dialog later tests membership with contains(event.id).
                enrolledEventIds.value = enrollments.map { it.eventId }.toSet()
                android.util.Log.d("EventsScreen", "已加载用户报名记录: ${enrollments.size} 条")
            }
            // Failure is only logged and the previous set is kept. The UI shows no error for a
            // failed enrollment load.
            enrollmentsResult.onFailure { error ->
                android.util.Log.e("EventsScreen", "加载报名记录失败: ${error.message}")
            }
        }
    }
    
    // 调试：打印当前状态
    android.util.Log.d("EventsScreen", "UI State - events: ${uiState.events.size}, isLoading: ${uiState.isLoading}, error: ${uiState.errorMessage}")

    // The same background gradient is created on every recomposition and lies behind the content
    // column.
    val gradient = Brush.verticalGradient(
        colors = listOf(
            Color(0xFFE3F2FD),
            Color(0xFFF3E5F5)
        )
    )

    // The outer Box stacks the list area and the overlays (detail dialog, error dialog, success
    // toast effect), so the overlays compose over the list.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(gradient)
    ) {
        Column(
            modifier = Modifier.fillMaxSize()
        ) {
            // Fixed top gap before the content area. This screen has no top bar of its own.
            Spacer(modifier = Modifier.height(16.dp))

            Box(
                modifier = Modifier
                    .fillMaxSize()
            ) {
            // The order of these branches sets priority. A refresh that reports loading while
            // events are already present skips the spinner and falls through to the list. An error
            // message wins over the empty and list branches.
            when {
                // The spinner appears only when loading and nothing is loaded yet. This avoids
                // blanking an existing list during a refresh.
                uiState.isLoading && uiState.events.isEmpty() -> {
                    CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                }
                // Reached whenever errorMessage is non-null, unless the first branch already
                // matched. A non-empty event list is hidden behind the error view in that case.
                uiState.errorMessage != null -> {
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center
                    ) {
                        Icon(
                            painter = painterResource(android.R.drawable.ic_menu_report_image),
                            contentDescription = null,
                            modifier = Modifier.size(80.dp),
                            tint = Color.Gray
                        )
                        Spacer(modifier = Modifier.height(16.dp))
                        // The fallback text is only a guard, because this branch is entered only
                        // when errorMessage is non-null.
                        Text(
                            text = uiState.errorMessage ?: "載入失敗",
                            fontSize = 16.sp,
                            color = Color.Red,
                            fontWeight = FontWeight.Medium
                        )
                        Spacer(modifier = Modifier.height(12.dp))
                        // Retry delegates entirely to the ViewModel. The screen waits for the next
                        // uiState emission to leave this branch.
                        Button(onClick = { viewModel.refreshEvents() }) {
                            Text("重試")
                        }
                    }
                }
                // This checks the raw list from the ViewModel. The case where events exist but are
                // all filtered out is handled separately below with a different message.
                uiState.events.isEmpty() -> {
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center
                    ) {
                        Icon(
                            painter = painterResource(android.R.drawable.ic_menu_report_image),
                            contentDescription = null,
                            modifier = Modifier.size(80.dp),
                            tint = Color.Gray
                        )
                        Spacer(modifier = Modifier.height(16.dp))
                        Text(
                            text = "暫無活動",
                            color = Color.Gray,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }
                }
                else -> {
                    // An event is visible if it is flagged for the frontend (showInFrontend == 1)
                    // or its status is "active" in any letter case, and it is also not completed.
                    // For example, status "Active" with showInFrontend 0 and a latest active slot
                    // that ended yesterday is hidden.
                    val visibleEvents = uiState.events.filter { event ->
                        (event.showInFrontend == 1 || event.status.lowercase() == "active") &&
                        !isEventCompleted(event)
                    }
                    // Events were loaded but none passed the filter, so a distinct "no new events"
                    // message is shown instead of the empty-list text.
                    if (visibleEvents.isEmpty()) {
                        Column(
                            modifier = Modifier.fillMaxSize(),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Center
                        ) {
                            Icon(
                                painter = painterResource(android.R.drawable.ic_menu_report_image),
                                contentDescription = null,
                                modifier = Modifier.size(80.dp),
                                tint = Color.Gray
                            )
                            Spacer(modifier = Modifier.height(16.dp))
                            Text(
                                text = "未有新活動",
                                color = Color.Gray,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Medium
                            )
                        }
                    } else {
                        // LazyColumn composes only the visible cards. The 16dp content padding and
                        // the 16dp spacing give even gaps around and between cards.
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(16.dp),
                            verticalArrangement = Arrangement.spacedBy(16.dp)
                        ) {
                            // The click keeps the whole Event object, not just its id, so the
                            // dialog shows the data as loaded even if the list refreshes later.
                            items(visibleEvents) { event ->
                                EventCard(
                                    event = event,
                                    onClick = {
                                        selectedEvent.value = event
                                    }
                                )
                            }
                        }
                    }
                }
            }
            }
        }

        // 活动详情弹窗
        selectedEvent.value?.let { event ->
            val alreadyEnrolled = enrolledEventIds.value.contains(event.id)
            // alreadyEnrolled is recomputed on each recomposition. When the enrollment set is
            // replaced after registration or the initial load, the open dialog's banner updates.
            EventDetailDialog(
                event = event,
                onDismiss = { selectedEvent.value = null },
                onRegister = { timeSlotId ->
                    val userData = SharedPreferencesHelper.getUser(context)
                    val userId = userData["userId"] as? String ?: ""
                    if (userId.isEmpty()) {
                        // User data is read from preferences again here instead of using the
                        // remembered copy. A login stored after the screen first composed is
                        // therefore picked up at registration time.
                        Toast.makeText(context, "請先登錄", Toast.LENGTH_SHORT).show()
                        // Returns from the onRegister lambda only. isRegistering is never set, so
                        // the button stays enabled.
                        return@EventDetailDialog
                    }
                    
                    // 检查用户是否为会员
                    val userExpiryDateStr = userData["userExpiryDate"] as? String
                    val isMember = if (userExpiryDateStr != null) {
                        try {
                            // The expiry value is parsed as a date at midnight at the start of
                            // that day, in the default time zone. If the expiry is today's date,
                            // midnight has already passed, so the user is not a member. If the
                            // expiry is tomorrow's date, the user is a member.
                            val expiryDate = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                                .parse(userExpiryDateStr)
                            val currentDate = Date()
                            // parse may return null without throwing, so the null check is part of
                            // the rule: only a parsed date strictly after now makes the user a
                            // member.
                            expiryDate != null && expiryDate.after(currentDate)
                        } catch (e: Exception) {
                            // A malformed expiry string is treated like a missing one, and the
                            // regular price is charged.
                            false
                        }
                    } else {
                        false
                    }
                    
                    // 根据会员身份选择对应的价格
                    val price = if (isMember) event.memberPrice else event.regularPrice
                    
                    isRegistering.value = true
                    coroutineScope.launch {
                        // The price sent is whichever one the membership check chose. timeSlotId
                        // may be null when the event has no active slots, as the dialog allows
                        // that case.
                        val result = repository.registerEvent(
                            userId = userId,
                            eventId = event.id,
                            timeSlotId = timeSlotId,
                            price = price
                        )
                        // Reset before the result is inspected, so the button is re-enabled on
                        // both success and failure.
                        isRegistering.value = false
                        
                        // On success, several steps run in order. The response message goes to the
                        // toast. The ViewModel refreshes the list so capacities update.
                        // Enrollments are fetched again so the banner flips to enrolled. The
                        // dialog closes last.
                        result.onSuccess { response ->
                            successMessage.value = response.message
                            // refreshEvents is called inside the coroutine and its own completion
                            // is not awaited here. The enrollment re-fetch below runs right after
                            // it is called.
                            viewModel.refreshEvents()
                            // 刷新报名记录
                            val enrollmentsResult = repository.getUserEventEnrollments(userId)
                            // If this re-fetch fails, the old enrollment set stays in place
                            // silently. The registration itself has already succeeded at this
                            // point.
                            if (enrollmentsResult.isSuccess) {
                                val enrollments = enrollmentsResult.getOrThrow()
                                enrolledEventIds.value = enrollments.map { it.eventId }.toSet()
                            }
                            // The dialog closes only on success. On failure it stays open, with
                            // the error AlertDialog shown above it.
                            selectedEvent.value = null
                        }.onFailure { error ->
                            errorMessage.value = error.message ?: "報名失敗"
                        }
                    }
                },
                isRegistering = isRegistering.value,
                isEnrolled = alreadyEnrolled
            )
        }

        // 错误提示对话框
        errorMessage.value?.let { error ->
            AlertDialog(
                onDismissRequest = { errorMessage.value = null },
                title = { },
                text = { Text(error, fontSize = 16.sp) },
                confirmButton = {
                    TextButton(onClick = { errorMessage.value = null }) { Text("確定") }
                }
            )
        }
        
        // 成功提示
        successMessage.value?.let { message ->
            LaunchedEffect(message) {
                // Keyed on the message text. After it is cleared to null, the same text set again
                // creates a new effect and shows the toast again.
                Toast.makeText(context, message, Toast.LENGTH_LONG).show()
                // Clearing the state removes this let-block from composition on the next pass,
                // which ends the effect.
                successMessage.value = null
            }
        }
    }
}

/**
 * Compact, clickable summary of one event: image, title, up to two open slot times, location,
 * short description and both prices. The whole card forwards taps to onClick.
 */
@Composable
fun EventCard(
    event: Event,
    onClick: () -> Unit
) {
    // The clickable modifier sits on the card itself, so a tap anywhere on the card selects the
    // event.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() },
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Top
            ) {
                // 图片
                val eventImageUrl = event.image?.let {
                    // Values starting with "http" (which includes https) are used as given. Any
                    // other value gets a fixed media host prefix after one leading slash is
                    // removed. For example, "/img/a.png" and "img/a.png" both produce the same
                    // URL. A null image passes a null model.
                    if (it.startsWith("http")) it else "https://media.example/${it.removePrefix("/")}"
                }
                
                // The placeholder drawable is shown while the image loads.
                AsyncImage(
                    model = eventImageUrl,
                    contentDescription = null,
                    modifier = Modifier
                        .size(width = 100.dp, height = 70.dp)
                        .clip(RoundedCornerShape(10.dp)),
                    placeholder = painterResource(android.R.drawable.ic_menu_gallery)
                )

                // weight(1f) gives the text column all the width left after the fixed 100dp image
                // and the 14dp spacing.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // 标题
                    Text(
                        text = event.name,
                        style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2
                    )

                    // 活动时间：优先显示可报名的时间段（status为active且名额未满），如果没有则显示event的eventDate
                    val timeSlots = event.timeSlots
                    // A slot counts as bookable here only if it is active and has remaining
                    // capacity. This is stricter than the dialog, which lists active slots even
                    // when they are full.
                    if (!timeSlots.isNullOrEmpty()) {
                        // 过滤出可报名的时间段：状态为active 且 名额未满（availableCapacity > 0）
                        val availableTimeSlots = timeSlots.filter { timeSlot ->
                            timeSlot.status.lowercase() == "active" && timeSlot.availableCapacity > 0
                        }
                        
                        // With timeSlots present but none bookable, the card falls back to
                        // eventDate. If that is blank too, no time line is shown.
                        if (availableTimeSlots.isNotEmpty()) {
                            // 显示可报名的时间段
                            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                // Only the start time of each of the first two bookable slots is
                                // shown, in list order. End times appear only in the dialog.
                                availableTimeSlots.take(2).forEach { timeSlot ->
                                    Text(
                                        text = formatDate(timeSlot.startTime),
                                        color = Color.Blue,
                                        style = MaterialTheme.typography.bodySmall
                                    )
                                }
                                // The count excludes the two already shown. With 5 bookable slots,
                                // two times are listed and the text reports 3 more.
                                if (availableTimeSlots.size > 2) {
                                    Text(
                                        text = "還有 ${availableTimeSlots.size - 2} 個時段",
                                        color = Color.Gray,
                                        style = MaterialTheme.typography.bodySmall.copy(fontSize = 11.sp)
                                    )
                                }
                            }
                        } else {
                            // 如果没有可报名的时间段，检查 eventDate
                            val eventDate = event.eventDate
                            // Blank and null eventDate values are both skipped, so no empty line
                            // is drawn.
                            if (!eventDate.isNullOrBlank()) {
                                Text(
                                    text = formatDate(eventDate),
                                    color = Color.Blue,
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                        }
                    } else {
                        // 如果没有 timeSlots，直接显示 eventDate
                        val eventDate = event.eventDate
                        // The same eventDate fallback as above, for events that have no timeSlots
                        // list at all or an empty one.
                        if (!eventDate.isNullOrBlank()) {
                            Text(
                                text = formatDate(eventDate),
                                color = Color.Blue,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }

                    // 地点
                    event.location?.let { loc ->
                        if (loc.isNotBlank()) {
                            // A location made only of whitespace is treated like no location.
                            Text(
                                text = loc,
                                color = Color.Gray,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }
            }

            // 描述
            event.description?.let { desc ->
                if (desc.isNotBlank()) {
                    // The spacer sits inside the check, so an absent or blank description adds no
                    // gap.
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = desc,
                        color = Color.Gray,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }

            Spacer(modifier = Modifier.height(8.dp))

            // 价格行
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Locale.ENGLISH fixes the decimal separator as a dot, and %.2f always gives two
                // decimals. For example, 12.5 becomes "$12.50". In "$${...}", the first $ is a
                // literal character and the second starts the template.
                Text(
                    text = "原價 $${String.format(Locale.ENGLISH, "%.2f", event.regularPrice)}",
                    color = Color.Gray,
                    style = MaterialTheme.typography.bodySmall
                )
                Text(
                    text = "會員價 $${String.format(Locale.ENGLISH, "%.2f", event.memberPrice)}",
                    color = Color.Red,
                    style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Bold)
                )
            }
        }
    }
}

/**
 * Converts a "yyyy-MM-dd HH:mm:ss" timestamp into "yyyy/MM/dd HH:mm", dropping the seconds. For
 * example, a value ending "14:30:45" is shown ending "14:30". Any string that fails to parse is
 * returned unchanged, so odd input is still shown as raw text.
 */
private fun formatDate(dateString: String): String {
    return try {
        // New SimpleDateFormat instances are created on each call, so no formatter state is shared
        // between calls.
        val inputFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val outputFormat = SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault())
        // Both formats use the default locale and time zone, so parsing then formatting keeps the
        // same wall-clock time.
        val date = inputFormat.parse(dateString)
        outputFormat.format(date ?: Date())
    } catch (e: Exception) {
        // This catches ParseException and any other exception, so callers always get a string
        // back.
        dateString
    }
}

/**
 * 检查活动是否已完成（所有可报名的时间段都已过期）
 */
private fun isEventCompleted(event: Event): Boolean {
    // An event counts as completed when the latest end time among its active slots is before now.
    // Without active slots, eventDate being before now decides it instead. Any missing or
    // unparseable time makes the result false, which keeps the event visible.
    val currentTime = Date()
    
    // 方法1：检查 timeSlots，如果所有可报名的时间段都已过期，则认为活动已完成
    val timeSlots = event.timeSlots
    // A non-empty slot list that contains no active slots skips this block and falls through to
    // the eventDate check.
    if (!timeSlots.isNullOrEmpty()) {
        // Only status is checked here, not remaining capacity. A full slot that has not ended yet
        // still keeps the event from being completed.
        val availableTimeSlots = timeSlots.filter { timeSlot ->
            timeSlot.status.lowercase() == "active"
        }
        
        // Choosing the maximum end time means that one slot still in the future keeps the event
        // visible. For example, with slots ending yesterday and tomorrow, the latest is tomorrow,
        // so the result is false.
        if (availableTimeSlots.isNotEmpty()) {
            // 找到最晚结束的时间段
            val latestEndTime = availableTimeSlots.maxByOrNull { timeSlot ->
                try {
                    val endTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                        .parse(timeSlot.endTime)
                    // An unparseable end time sorts as epoch 0, so it only wins if every slot's
                    // end time fails to parse. maxByOrNull then returns the first such slot.
                    endTime?.time ?: 0L
                } catch (e: Exception) {
                    0L
                }
            }
            
            // The winning slot's end time is parsed again to get a Date. If it was the unparseable
            // case, this yields null.
            val latestEndTimeDate = latestEndTime?.let { timeSlot ->
                try {
                    SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(timeSlot.endTime)
                } catch (e: Exception) {
                    null
                }
            }
            
            // 如果最晚结束时间已过期，则活动已完成
            return if (latestEndTimeDate != null) {
                // before is strict, so an end time equal to the current millisecond does not count
                // as completed.
                latestEndTimeDate.before(currentTime)
            } else {
                false
            }
        }
    }
    
    // 方法2：如果没有可报名的时间段，使用 eventDate（单时间段活动）
    val eventDate = event.eventDate
    // Reached only when there are no active slots. eventDate must match the full date-time
    // pattern, so a date-only value throws, becomes null, and counts as not completed.
    if (!eventDate.isNullOrBlank()) {
        val eventDateObj = try {
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                .parse(eventDate)
        } catch (e: Exception) {
            null
        }
        
        // The eventDate instant is compared directly with now. An event whose eventDate lies in
        // the past is completed even if it has no end time.
        return if (eventDateObj != null) {
            eventDateObj.before(currentTime)
        } else {
            false
        }
    }
    
    // 方法3：如果没有时间信息，默认不认为已完成
    return false
}

/**
 * Full-screen overlay with event details, an optional time-slot picker, an enrollment banner and a
 * fixed price bar with the register button. The selected slot id, or null when there are no active
 * slots, is passed to onRegister. The caller owns the network call and the isRegistering flag.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EventDetailDialog(
    event: Event,
    onDismiss: () -> Unit,
    onRegister: (Int?) -> Unit = {},
    isRegistering: Boolean = false,
    isEnrolled: Boolean = false
) {
    // Needed for the toast that prompts the user to choose a slot when none is selected.
    val context = LocalContext.current
    
    // 过滤出可报名的时间段（状态为active）
    val availableTimeSlots = event.timeSlots?.filter { timeSlot ->
        timeSlot.status.lowercase() == "active"
    } ?: emptyList()
    
    // 当前选中的时间段ID，默认为第一个可报名的时间段
    val selectedTimeSlotId = remember { mutableStateOf(availableTimeSlots.firstOrNull()?.id) }
    
    // 当时间段列表变化时，如果只有一个时间段则自动选中
    LaunchedEffect(availableTimeSlots.size) {
        // Runs when the number of active slots changes. A lone slot gets selected if the selection
        // is still empty. The remember initializer above already selects the first slot when one
        // exists.
        if (availableTimeSlots.size == 1 && selectedTimeSlotId.value == null) {
            selectedTimeSlotId.value = availableTimeSlots.first().id
        }
    }
    
    // usePlatformDefaultWidth = false lets the content span the full window width.
    // decorFitsSystemWindows = false lets the dimmed backdrop extend under the system bars.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        // The half-transparent black box fills the window and acts as the scrim. A click on it
        // dismisses the dialog, just like the close icon and a back press do through
        // onDismissRequest.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.5f))
                .clickable { onDismiss() },
            contentAlignment = Alignment.Center
        ) {
            // The card takes 90% of the height and keeps a 16dp margin, so a strip of scrim stays
            // visible around it for tap-to-dismiss.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(0.9f)
                    .padding(16.dp)
                    .clickable(enabled = false) { },
                shape = RoundedCornerShape(24.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White)
            ) {
                // The Scaffold inside the card supplies the top bar. The bar's transparent
                // container lets the gradient background set on its modifier show through.
                Scaffold(
                    topBar = {
                        TopAppBar(
                            title = { Text("活動詳情", color = Color.White, fontWeight = FontWeight.Bold) },
                            navigationIcon = {
                                IconButton(onClick = onDismiss) {
                                    Icon(
                                        painter = painterResource(android.R.drawable.ic_menu_close_clear_cancel),
                                        contentDescription = "關閉",
                                        tint = Color.White
                                    )
                                }
                            },
                            colors = TopAppBarDefaults.topAppBarColors(
                                containerColor = Color.Transparent
                            ),
                            modifier = Modifier.background(
                                Brush.horizontalGradient(
                                    colors = listOf(Color(0xFFB31F4A), Color(0xFFFF9A73))
                                )
                            )
                        )
                    }
                ) { padding ->
                    // 使用 Column 布局，将价格栏固定在底部
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(padding)
                    ) {
                        // 可滚动的内容区域
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .verticalScroll(rememberScrollState())
                                .padding(16.dp),
                            verticalArrangement = Arrangement.spacedBy(16.dp)
                        ) {
                            // 图片
                            val eventDetailImageUrl = event.image?.let {
                                // Same URL rule as EventCard: values starting with "http" are used
                                // as given, and all others get the fixed media host prefix after
                                // one leading slash is removed.
                                if (it.startsWith("http")) it else "https://media.example/${it.removePrefix("/")}"
                            }
                            // Full-width 220dp hero image with rounded corners, and the same
                            // placeholder while it loads.
                            AsyncImage(
                                model = eventDetailImageUrl,
                                contentDescription = null,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(220.dp)
                                    .clip(RoundedCornerShape(16.dp)),
                                placeholder = painterResource(android.R.drawable.ic_menu_gallery)
                            )
                            
                            // 已报名/未报名状态指示器
                            if (isEnrolled) {
                                // The enrolled banner varies with the event-level
                                // availableCapacity, not with the selected slot. Capacity 0
                                // switches the color, the icon and the text to the "full" variant.
                                Card(
                                    modifier = Modifier.fillMaxWidth(),
                                    colors = CardDefaults.cardColors(
                                        containerColor = if (event.availableCapacity > 0) {
                                            Color(0xFF4CAF50).copy(alpha = 0.1f) // 绿色背景表示已报名且有库存
                                        } else {
                                            Color(0xFFFF9800).copy(alpha = 0.1f) // 橙色背景表示已报名但库存为0
                                        }
                                    ),
                                    shape = RoundedCornerShape(12.dp)
                                ) {
                                    Row(
                                        modifier = Modifier.padding(12.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                                    ) {
                                        Icon(
                                            painter = painterResource(
                                                if (event.availableCapacity > 0) android.R.drawable.checkbox_on_background
                                                else android.R.drawable.ic_dialog_alert
                                            ),
                                            contentDescription = null,
                                            modifier = Modifier.size(20.dp),
                                            tint = if (event.availableCapacity > 0) Color(0xFF4CAF50) else Color(0xFFFF9800)
                                        )
                                        // Text, icon and tint all use the same availableCapacity >
                                        // 0 test, so the three always agree.
                                        Text(
                                            text = if (event.availableCapacity > 0) {
                                                "您已報名此活動"
                                            } else {
                                                "您已報名此活動（名額已滿，無法退出）"
                                            },
                                            style = MaterialTheme.typography.bodyMedium.copy(
                                                fontWeight = FontWeight.Medium
                                            ),
                                            color = if (event.availableCapacity > 0) Color(0xFF4CAF50) else Color(0xFFFF9800)
                                        )
                                    }
                                }
                            } else {
                                // Zero elevation and a white background make the not-enrolled
                                // banner flat, unlike the tinted enrolled banner.
                                Card(
                                    modifier = Modifier.fillMaxWidth(),
                                    colors = CardDefaults.cardColors(
                                        containerColor = Color.White
                                    ),
                                    shape = RoundedCornerShape(12.dp),
                                    elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
                                ) {
                                    Row(
                                        modifier = Modifier.padding(12.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                                    ) {
                                        Icon(
                                            painter = painterResource(android.R.drawable.ic_dialog_info),
                                            contentDescription = null,
                                            modifier = Modifier.size(20.dp),
                                            tint = Color.Gray
                                        )
                                        Text(
                                            text = "您尚未報名此活動",
                                            style = MaterialTheme.typography.bodyMedium,
                                            color = Color.Gray
                                        )
                                    }
                                }
                            }
                            
                            // 描述
                            event.description?.let { desc ->
                                if (desc.isNotEmpty()) {
                                    // Only an empty description is skipped here. Unlike EventCard,
                                    // a description made of whitespace still gets a card.
                                    Card(
                                        modifier = Modifier.fillMaxWidth(),
                                        colors = CardDefaults.cardColors(containerColor = Color.White.copy(alpha = 0.9f))
                                    ) {
                                        Column(modifier = Modifier.padding(16.dp)) {
                                            Text(
                                                text = desc,
                                                style = MaterialTheme.typography.bodyMedium
                                            )
                                        }
                                    }
                                }
                            }
                            
                            // 时间段选择器（当有多个可报名时间段时显示）
                            if (availableTimeSlots.size > 1) {
                                // The picker appears only with two or more active slots. With one
                                // slot, the selection is set automatically and no choice is
                                // offered.
                                Card(
                                    modifier = Modifier.fillMaxWidth(),
                                    colors = CardDefaults.cardColors(containerColor = Color.White.copy(alpha = 0.9f)),
                                    shape = RoundedCornerShape(12.dp)
                                ) {
                                    Column(modifier = Modifier.padding(16.dp)) {
                                        Text(
                                            text = "選擇可報名時間段",
                                            style = MaterialTheme.typography.bodyMedium.copy(
                                                fontWeight = FontWeight.SemiBold
                                            ),
                                            color = Color(0xFFB31F4A)
                                        )
                                        Spacer(modifier = Modifier.height(12.dp))
                                        Column(
                                            verticalArrangement = Arrangement.spacedBy(8.dp)
                                        ) {
                                            // Every active slot is listed, including full ones,
                                            // and any of them can be selected. The
                                            // remaining-capacity line simply disappears for a full
                                            // slot.
                                            availableTimeSlots.forEach { slot ->
                                                val isSelected = selectedTimeSlotId.value == slot.id
                                                // Tapping a slot card replaces selectedTimeSlotId.
                                                // The button and the info section below read it on
                                                // the next recomposition.
                                                Card(
                                                    modifier = Modifier
                                                        .fillMaxWidth()
                                                        .clickable { selectedTimeSlotId.value = slot.id },
                                                    colors = CardDefaults.cardColors(
                                                        containerColor = if (isSelected) {
                                                            Color(0xFFB31F4A).copy(alpha = 0.1f)
                                                        } else {
                                                            Color.White
                                                        }
                                                    ),
                                                    border = if (isSelected) {
                                                        androidx.compose.foundation.BorderStroke(
                                                            2.dp,
                                                            Color(0xFFB31F4A)
                                                        )
                                                    } else null,
                                                    shape = RoundedCornerShape(8.dp)
                                                ) {
                                                    Row(
                                                        modifier = Modifier.padding(12.dp),
                                                        verticalAlignment = Alignment.CenterVertically
                                                    ) {
                                                        Column(modifier = Modifier.weight(1f)) {
                                                            Text(
                                                                text = "${formatDate(slot.startTime)} - ${formatDate(slot.endTime)}",
                                                                style = MaterialTheme.typography.bodySmall.copy(
                                                                    fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal
                                                                ),
                                                                color = if (isSelected) Color(0xFFB31F4A) else Color.Black
                                                            )
                                                            // Zero or negative capacity hides the line rather
                                                            // than showing a count.
                                                            if (slot.availableCapacity > 0) {
                                                                Text(
                                                                    text = "剩餘 ${slot.availableCapacity} 個名額",
                                                                    style = MaterialTheme.typography.bodySmall.copy(
                                                                        fontSize = 11.sp
                                                                    ),
                                                                    color = Color.Gray
                                                                )
                                                            }
                                                        }
                                                        // The selected marker is drawn only beside the slot
                                                        // whose id equals the current selection.
                                                        if (isSelected) {
                                                            Icon(
                                                                painter = painterResource(android.R.drawable.ic_menu_compass),
                                                                contentDescription = null,
                                                                tint = Color(0xFFB31F4A),
                                                                modifier = Modifier.size(20.dp)
                                                            )
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            
                            // 基本信息
                            Card(
                                modifier = Modifier.fillMaxWidth(),
                                colors = CardDefaults.cardColors(containerColor = Color.White.copy(alpha = 0.9f))
                            ) {
                                Column(modifier = Modifier.padding(16.dp)) {
                                    Text(
                                        text = "基本資訊",
                                        style = MaterialTheme.typography.bodyMedium.copy(
                                            fontWeight = FontWeight.SemiBold
                                        ),
                                        color = Color(0xFFB31F4A)
                                    )
                                    Spacer(modifier = Modifier.height(12.dp))
                                    // A null remarks value is shown as "-".
                                    InfoSection(
                                        iconRes = android.R.drawable.ic_dialog_info,
                                        color = Color(0xFFB31F4A),
                                        label = "功課",
                                        value = event.remarks ?: "-"
                                    )
                                    // 显示选中或默认的时间段
                                    val displayTimeSlot = availableTimeSlots.find { it.id == selectedTimeSlotId.value } 
                                        ?: availableTimeSlots.firstOrNull()
                                        ?: event.timeSlots?.firstOrNull()
                                    // The slot shown is chosen in order: the selected active slot,
                                    // then the first active slot, then the first slot of any
                                    // status, then eventDate. If no slot is found, eventDate is
                                    // used as both the start and the end.
                                    val displayStartTime = displayTimeSlot?.startTime ?: event.eventDate
                                    val displayEndTime = displayTimeSlot?.endTime ?: event.eventDate
                                    InfoSection(
                                        iconRes = android.R.drawable.ic_menu_day,
                                        color = Color(0xFFFB5D5E),
                                        label = if (availableTimeSlots.size > 1) "選擇的時間" else "開始時間",
                                        value = displayStartTime?.let { formatDate(it) } ?: "-"
                                    )
                                    // The end time is shown only with zero or one active slot.
                                    // With several, the picker already shows each slot's range,
                                    // and the start label changes to "selected time".
                                    if (availableTimeSlots.size <= 1) {
                                        InfoSection(
                                            iconRes = android.R.drawable.ic_menu_day,
                                            color = Color.Red,
                                            label = "結束時間",
                                            value = displayEndTime?.let { formatDate(it) } ?: "-"
                                        )
                                    }
                                    // The capacity shown comes from the displayed slot when there
                                    // is one, otherwise from the event. For example, a selected
                                    // slot with 3 places left shows "3 人" whatever the event total
                                    // is.
                                    val displayCapacity = displayTimeSlot?.let { slot ->
                                        "${slot.availableCapacity} 人"
                                    } ?: "${event.availableCapacity} 人"
                                    InfoSection(
                                        iconRes = android.R.drawable.ic_menu_agenda,
                                        color = Color(0xFFFF9A73),
                                        label = "名額",
                                        value = displayCapacity
                                    )
                                    // 显示点子价格和会员价格
                                    val regularPriceText = "$${String.format(Locale.ENGLISH, "%.2f", event.regularPrice)} (全球)"
                                    // The info section and the bottom bar build the same price
                                    // strings separately. Changing the format in one place does
                                    // not change the other.
                                    InfoSection(
                                        iconRes = android.R.drawable.ic_menu_sort_by_size,
                                        color = Color(0xFFB31F4A),
                                        label = "點子價格",
                                        value = regularPriceText
                                    )
                                    val memberPriceText = "$${String.format(Locale.ENGLISH, "%.2f", event.memberPrice)} (會員專享)"
                                    InfoSection(
                                        iconRes = android.R.drawable.ic_menu_sort_by_size,
                                        color = Color(0xFFB31F4A),
                                        label = "會員價格",
                                        value = memberPriceText
                                    )
                                }
                            }
                            
                            // 预留一些底部空间，确保内容不被固定栏遮挡
                            Spacer(modifier = Modifier.height(80.dp))
                        }
                        
                        // 价格操作栏
                        HorizontalDivider(color = Color.Gray.copy(alpha = 0.2f))
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            colors = CardDefaults.cardColors(containerColor = Color.White),
                            shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)
                        ) {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(16.dp),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Column {
                                    Text("點子價格", style = MaterialTheme.typography.bodySmall)
                                    // The price bar lies outside the scrolling column, so it stays
                                    // pinned below the content. The 80dp spacer above is the extra
                                    // room left at the end of the scroll area.
                                    val regularPriceText = "$${String.format(Locale.ENGLISH, "%.2f", event.regularPrice)} (全球)"
                                    Text(
                                        text = regularPriceText,
                                        style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Bold),
                                        color = Color(0xFFB31F4A)
                                    )
                                    Spacer(modifier = Modifier.height(8.dp))
                                    Text("會員價格", style = MaterialTheme.typography.bodySmall)
                                    val memberPriceText = "$${String.format(Locale.ENGLISH, "%.2f", event.memberPrice)} (會員專享)"
                                    Text(
                                        text = memberPriceText,
                                        style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Bold),
                                        color = Color(0xFFB31F4A)
                                    )
                                }
                                // The click handler checks the selection again even though enabled
                                // already blocks the missing-selection case. When there are
                                // several slots and none is selected, a toast asks the user to
                                // choose.
                                Button(
                                    onClick = {
                                        // 如果是多时间段，需要先选择时间段
                                        if (availableTimeSlots.size > 1 && selectedTimeSlotId.value == null) {
                                            // 如果还没选择，则提示用户选择
                                            Toast.makeText(context, "請選擇可報名時間段", Toast.LENGTH_SHORT).show()
                                        } else {
                                            // 传递选中的时间段ID（如果只有一个时间段，使用该时间段ID；没有可报名时间段则不带时间段报名）
                                            val timeSlotId = selectedTimeSlotId.value 
                                                ?: if (availableTimeSlots.size == 1) availableTimeSlots.first().id else null
                                            // The final id is the selection, else the only active
                                            // slot's id. With no active slots, onRegister(null)
                                            // registers without a slot. For example, 0 active
                                            // slots calls onRegister(null), and 3 slots with slot
                                            // 7 selected call onRegister(7).
                                            if (timeSlotId != null || availableTimeSlots.isEmpty()) onRegister(timeSlotId) else Toast.makeText(context, "請選擇可報名時間段", Toast.LENGTH_SHORT).show()
                                        }
                                    },
                                    enabled = !isRegistering && (availableTimeSlots.isEmpty() || availableTimeSlots.size == 1 || selectedTimeSlotId.value != null),
                                    colors = ButtonDefaults.buttonColors(
                                        containerColor = if (isRegistering) Color.Gray else Color(0xFFB31F4A)
                                    )
                                ) {
                                    Text(
                                        if (isRegistering) "提交中..." else "交稿報名",
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
