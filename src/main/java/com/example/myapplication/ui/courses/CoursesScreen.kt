/*
 * Shows a list of courses from the CoursesViewModel state, opens a detail dialog for a tapped
 * card, and runs enrollment from that dialog. CoursesScreen collects uiState and picks one of four
 * views: a spinner, an error, an empty view or the list. The list keeps only courses that are
 * shown in the front end or active, and that isCourseCompleted does not judge as past. Tapping a
 * card sets selectedCourse, which brings up CourseDetailDialog. Its onEnroll callback reads the
 * stored user, looks up that user's packages through UserRepository, then enrolls either with a
 * matching course package or with online payment, and reports the result through onComplete.
 * formatDate and isCourseCompleted read times with the same "yyyy-MM-dd HH:mm:ss" pattern.
 */
package com.example.myapplication.ui.courses

import android.content.Context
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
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
import com.example.myapplication.model.Course
import com.example.myapplication.repository.UserRepository
import com.example.myapplication.util.SharedPreferencesHelper
import com.example.myapplication.viewmodel.CoursesViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Apart from the view model, selectedCourse is the only state here, and it alone controls the
 * dialog: non-null shows it, null hides it.
 */
@Composable
fun CoursesScreen(
    viewModel: CoursesViewModel = viewModel()
) {
    // collectAsState recomposes this screen on each new state the view model emits, so
    // refreshCourses results show up here without further wiring.
    val uiState by viewModel.uiState.collectAsState()
    // Held with plain remember, so the open dialog lasts only as long as this composition does.
    var selectedCourse by remember { mutableStateOf<Course?>(null) }
    val context = LocalContext.current
    // Coroutines launched in this scope are cancelled when CoursesScreen leaves the composition,
    // and that includes an enrollment in flight.
    val coroutineScope = rememberCoroutineScope()

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    colors = listOf(
                        Color(0xFFE3F2FD),
                        Color(0xFFF3E5F5)
                    )
                )
            )
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Spacer(modifier = Modifier.height(16.dp))

            // Content with simple loading indicator
            Box(
                modifier = Modifier.fillMaxSize()
            ) {
                // Branch order matters: the spinner shows only while loading with no courses yet,
                // so a refresh keeps the current list on screen. A set errorMessage wins over both
                // the empty view and a filled list.
                when {
                    uiState.isLoading && uiState.courses.isEmpty() -> {
                        CircularProgressIndicator(
                            modifier = Modifier.align(Alignment.Center)
                        )
                    }
                    // Reached whenever errorMessage is set, even if courses are loaded, so an
                    // error hides an existing list.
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
                            Text(
                                text = uiState.errorMessage ?: "載入失敗",
                                color = Color.Red,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Medium
                            )
                            Spacer(modifier = Modifier.height(12.dp))
                            // Retry only asks the view model to refresh; the outcome comes back
                            // through uiState and picks the branch again.
                            Button(
                                onClick = { viewModel.refreshCourses() }
                            ) {
                                Text("重試")
                            }
                        }
                    }
                    // The source returned no courses at all. This differs from the filtered-empty
                    // view further down, where courses exist but none pass the filter.
                    uiState.courses.isEmpty() -> {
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
                                text = "暫無課程",
                                color = Color.Gray,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Medium
                            )
                        }
                    }
                    else -> {
                        // Keep displayable courses that are not yet completed
                        val displayCourses = uiState.courses.filter { course ->
                            val shouldDisplay = course.showInFrontend == 1 || 
                                course.status.lowercase() == "active"
                            // 只包含尚未成為歷史記錄的課程
                            shouldDisplay && !isCourseCompleted(course)
                        }
                        // For example, a course with showInFrontend 0 and status "Active" passes,
                        // because the status is lowercased first. A course whose latest active
                        // slot started in the past is dropped, and if every course is dropped this
                        // "no new courses" view shows.
                        if (displayCourses.isEmpty()) {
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
                                    text = "未有新課程",
                                    color = Color.Gray,
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.Medium
                                )
                            }
                        } else {
                            // Display all filtered courses (no pagination)
                            LazyColumn(
                                modifier = Modifier.fillMaxSize(),
                                contentPadding = PaddingValues(16.dp),
                                verticalArrangement = Arrangement.spacedBy(16.dp)
                            ) {
                                // No item key is given, so items are tracked by position. Each
                                // card's click captures its own course into selectedCourse.
                                items(displayCourses) { course ->
                                    CourseCard(
                                        course = course,
                                        onClick = { selectedCourse = course }
                                    )
                                }
                            }
                        }
                    }
                }
            }

        }
        
        // Course detail dialog/modal
        selectedCourse?.let { course ->
            val onEnroll: (Int?, (Boolean) -> Unit) -> Unit = remember(context, coroutineScope, course, viewModel) {
                { timeSlotId: Int?, onComplete: (Boolean) -> Unit ->
                    val user = SharedPreferencesHelper.getUser(context)
                    // A missing user, or a userId that is not a String, becomes the empty string,
                    // which the next check treats as not logged in.
                    val userId = (user["userId"] as? String) ?: ""
                    
                    // Not logged in: the user sees a toast and the call reports false, so the
                    // dialog can leave its enrolling state.
                    if (userId.isEmpty()) {
                        Toast.makeText(context, "請先登錄", Toast.LENGTH_SHORT).show()
                        onComplete(false)
                    } else {
                        // A new repository is made for each enrollment attempt.
                        val userRepository = UserRepository()
                        // The package lookup and the enroll call run one after the other inside
                        // this coroutine. If the scope is cancelled first, onComplete may never be
                        // called.
                        coroutineScope.launch {
                            // 檢查用戶是否有課程套票
                            val packagesResult = userRepository.getPackages(userId)
                            // A failed lookup stops here: going on would take a package holder to
                            // the online payment path.
                            packagesResult.exceptionOrNull()?.let { e ->
                                Toast.makeText(
                                    context,
                                    "報名失敗：${e.message}",
                                    Toast.LENGTH_SHORT
                                ).show()
                                // Report the failure before leaving, so the caller's enrolling
                                // flag is reset.
                                onComplete(false)
                                // Ends the coroutine, so neither enroll path runs after a failed
                                // lookup.
                                return@launch
                            }
                            // Matching is by substring: an active course item named "Yoga
                            // Advanced" also matches a course named "Yoga".
                            val hasCoursePackage = packagesResult.getOrNull()?.any { pkg ->
                                pkg.packageType == "course" && 
                                pkg.items.any { item ->
                                    item.itemType == "course" &&
                                    item.itemName.contains(course.name) &&
                                    item.status == "active"
                                }
                            } ?: false
                            
                            // The same predicate runs again below to fetch the package itself.
                            // Keep both copies in step: if they differ, hasCoursePackage can be
                            // true while matchingPackage is null, which ends in the "no valid
                            // package" toast.
                            if (hasCoursePackage) {
                                // 有課程套票，使用套票報名
                                // 獲取包含該課程的套票編號
                                val matchingPackage = packagesResult.getOrNull()?.firstOrNull { pkg ->
                                    pkg.packageType == "course" && 
                                    pkg.items.any { item ->
                                        item.itemType == "course" &&
                                        item.itemName.contains(course.name) &&
                                        item.status == "active"
                                    }
                                }
                                
                                // 使用第一個匹配的套票編號
                                val packageNumberId = matchingPackage?.packageNumberId ?: ""
                                
                                // 如果 packageNumberId 為空字符串，報名可能會失敗
                                if (packageNumberId.isEmpty()) {
                                    // Reached when the first matching package has no
                                    // packageNumberId. No enroll request is sent.
                                    Toast.makeText(
                                        context,
                                        "未找到有效的課程套票",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                    onComplete(false)
                                } else {
                                    // Package enrollment passes the package number and no coupon.
                                    // firstOrNull means that with several matching packages, the
                                    // earliest in the list is used.
                                    val enrollResult = userRepository.enrollCourse(
                                        userId = userId,
                                        courseId = course.id,
                                        courseIdInteger = course.courseId,
                                        paymentMethod = "package",
                                        timeSlotId = timeSlotId,
                                        packageNumberId = packageNumberId
                                    )
                                    
                                    // The response is not read on this path. Success closes the
                                    // dialog and reloads the list.
                                    enrollResult.onSuccess { response ->
                                        Toast.makeText(
                                            context,
                                            "報名成功！已使用課程套票",
                                            Toast.LENGTH_SHORT
                                        ).show()
                                        // Clearing selectedCourse removes the dialog from
                                        // composition; onComplete(true) is called after that.
                                        selectedCourse = null
                                        // 刷新課程列表
                                        viewModel.refreshCourses()
                                        onComplete(true)
                                    }.onFailure { e ->
                                        Toast.makeText(
                                            context,
                                            "報名失敗：${e.message}",
                                            Toast.LENGTH_SHORT
                                        ).show()
                                        // On failure selectedCourse stays set, so the dialog
                                        // remains open and the user can try again.
                                        onComplete(false)
                                    }
                                }
                            } else {
                                // 沒有課程套票，直接報名（不使用優惠券）
                                val enrollResult = userRepository.enrollCourse(
                                    userId = userId,
                                    courseId = course.id,
                                    courseIdInteger = course.courseId,
                                    paymentMethod = "online",
                                    timeSlotId = timeSlotId,
                                    couponCode = null
                                )
                                
                                // The response is a map, and the payment URL is read under two key
                                // spellings, camelCase first. For example, a response holding only
                                // "payment_url" still opens the payment page.
                                enrollResult.onSuccess { response ->
                                    val paymentUrl = response["paymentUrl"] as? String ?: response["payment_url"] as? String
                                    if (paymentUrl != null) {
                                        // 打開支付頁面
                                        val chromeTabsHelper = com.example.myapplication.util.ChromeCustomTabsHelper(context)
                                        // The URL is handed to ChromeCustomTabsHelper, which is
                                        // built from the current context.
                                        chromeTabsHelper.openPaymentUrl(paymentUrl)
                                        Toast.makeText(
                                            context,
                                            "報名成功，請完成支付",
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    } else {
                                        // No payment URL in the response: only a plain success
                                        // message is shown.
                                        Toast.makeText(
                                            context,
                                            "報名成功！",
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    }
                                    // Both online outcomes close the dialog and refresh, whether
                                    // or not a payment page was opened.
                                    selectedCourse = null
                                    // 刷新課程列表
                                    viewModel.refreshCourses()
                                    onComplete(true)
                                }.onFailure { e ->
                                    Toast.makeText(
                                        context,
                                        "報名失敗：${e.message}",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                    onComplete(false)
                                }
                            }
                        }
                    }
                }
            }
            // onEnroll was remembered with context, scope, course and view model as keys. It
            // therefore keeps the same identity across recompositions while the same course stays
            // selected.
            CourseDetailDialog(
                course = course,
                onDismiss = { selectedCourse = null },
                onEnroll = onEnroll
            )
        }
    }
}

/**
 * Shows one course as a clickable card: image, an optional instructor label, the name, up to two
 * bookable slot times or a courseTime fallback, the location and both prices.
 */
@Composable
fun CourseCard(
    course: Course,
    onClick: () -> Unit
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // Left: Course image (100dp x 70dp, rounded)
            val imageUrl = course.image?.let { rawUrl ->
                when {
                    // Any value starting with "http", https included, is used as it is. Anything
                    // else is treated as a path on a fixed media host, with one leading slash
                    // removed, so "/img/a.jpg" and "img/a.jpg" give the same URL.
                    rawUrl.startsWith("http") -> rawUrl
                    else -> "https://media.example/" + rawUrl.removePrefix("/")
                }
            }

            // The gallery placeholder shows while the image loads; the fixed 100x70 size keeps the
            // card layout steady.
            AsyncImage(
                model = imageUrl,
                contentDescription = null,
                modifier = Modifier
                    .size(width = 100.dp, height = 70.dp)
                    .clip(RoundedCornerShape(10.dp)),
                placeholder = painterResource(android.R.drawable.ic_menu_gallery)
            )

            // Right: Info column
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Instructor row (icon + label)
                if (course.instructorId != null) {
                    // Shown whenever instructorId is non-null; the label is fixed text and carries
                    // no instructor name.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            imageVector = Icons.Default.Person,
                            contentDescription = null,
                            modifier = Modifier.size(24.dp)
                        )
                        Text(
                            text = "講師",
                            color = Color.Blue,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }

                // Course title
                Text(
                    text = course.name,
                    style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )

                // Time slots (multiple lines or single line)
                if (!course.timeSlots.isNullOrEmpty()) {
                    // A slot is bookable when its status is "active" in any letter case and
                    // availableCapacity is above zero. CourseDetailDialog uses the same rule.
                    val activeTimeSlots = course.timeSlots.filter { 
                        val status = it.status.lowercase()
                        val hasAvailability = it.availableCapacity > 0
                        status == "active" && hasAvailability
                    }
                    
                    if (activeTimeSlots.isNotEmpty()) {
                        // 可用時段：多行顯示（最多兩個）
                        Column(
                            verticalArrangement = Arrangement.spacedBy(2.dp)
                        ) {
                            // Slots are listed in the order they arrive, not sorted. With five
                            // bookable slots, the first two are shown, followed by a "還有 3 個時段"
                            // line.
                            activeTimeSlots.take(2).forEach { slot ->
                                Text(
                                    text = formatDate(slot.startTime),
                                    color = Color.Blue,
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                            // The count line appears only when more than two slots are hidden from
                            // the short list.
                            if (activeTimeSlots.size > 2) {
                                Text(
                                    text = "還有 ${activeTimeSlots.size - 2} 個時段",
                                    color = Color.Gray,
                                    style = MaterialTheme.typography.bodySmall.copy(fontSize = 11.sp)
                                )
                            }
                        }
                    } else {
                        // 單一時段或無時段：單行顯示
                        if (!course.courseTime.isNullOrBlank()) {
                            // Slots exist but none can be booked, so the card falls back to
                            // courseTime, or shows no time if that is blank.
                            Text(
                                text = formatDate(course.courseTime),
                                color = Color.Blue,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                } else {
                    // 單一時段或無時段：單行顯示
                    if (!course.courseTime.isNullOrBlank()) {
                        // Same courseTime fallback, used when the course has no slots at all.
                        Text(
                            text = formatDate(course.courseTime),
                            color = Color.Blue,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }

                // Location
                if (!course.location.isNullOrBlank()) {
                    Text(
                        text = course.location,
                        color = Color.Gray,
                        style = MaterialTheme.typography.bodySmall
                    )
                }

                // Pricing row (regular left, member right)
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Prices use English locale so the decimal point is always a dot. The first
                    // "$" is literal, because it is not followed by a name or brace, so 120.5 is
                    // shown as "$120.50".
                    Text(
                        text = "原價 $${String.format(Locale.ENGLISH, "%.2f", course.regularPrice)}",
                        color = Color.Gray,
                        style = MaterialTheme.typography.bodySmall
                    )
                    // The member price uses the same format, in bold red so it stands out from the
                    // regular price.
                    Text(
                        text = "會員價 $${String.format(Locale.ENGLISH, "%.2f", course.memberPrice)}",
                        color = Color.Red,
                        style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Bold)
                    )
                }
            }
        }
    }
}

/**
 * Opens a full-screen dialog for one course. It works out the bookable slots, preselects the slot
 * when there is exactly one, and passes the selection and the enrolling flag down to
 * CourseDetailContent.
 */
@Composable
fun CourseDetailDialog(
    course: Course,
    onDismiss: () -> Unit,
    onEnroll: (Int?, (Boolean) -> Unit) -> Unit
) {
    // The current context is passed on to CourseDetailContent.
    val context = LocalContext.current
    // Set and cleared through onEnroll's completion callback; every exit path of onEnroll calls it
    // once with true or false.
    val isEnrolling = remember { mutableStateOf(false) }
    
    // 獲取可用時段
    val activeTimeSlots = course.timeSlots?.filter { 
        val status = it.status.lowercase()
        val hasAvailability = it.availableCapacity > 0
        status == "active" && hasAvailability
    } ?: emptyList()
    // True only with two or more bookable slots, which is when a choice is needed.
    val hasMultipleTimeSlots = activeTimeSlots.size > 1
    // Keyed on the slot count, so the choice resets only when the number of bookable slots
    // changes. One slot preselects its id. Zero or several slots start at null; with three slots,
    // nothing is chosen until the user picks one.
    val selectedTimeSlotId = remember(activeTimeSlots.size) {
        mutableStateOf(if (activeTimeSlots.size == 1) activeTimeSlots.first().id else null)
    }
    
    // Full screen dialog - no title bar
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        // Full screen dialog - click background to dismiss
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.5f))
                .clickable(onClick = onDismiss),
            contentAlignment = Alignment.Center
        ) {
            // The card takes 90% of the dialog height inside 16dp of padding, over a dimmed
            // background that dismisses the dialog when tapped.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(0.9f)
                    .padding(16.dp)
                    .clickable(enabled = false) { },
                shape = RoundedCornerShape(24.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White)
            ) {
                // CourseDetailContent gets the selected slot id to pass to onEnroll. onEnroll's
                // second argument is how the enroll outcome gets back to isEnrolling.
                CourseDetailContent(
                    course = course,
                    activeTimeSlots = activeTimeSlots,
                    hasMultipleTimeSlots = hasMultipleTimeSlots,
                    selectedTimeSlotId = selectedTimeSlotId,
                    context = context,
                    onEnroll = onEnroll,
                    onDismiss = onDismiss,
                    isEnrolling = isEnrolling
                )
            }
        }
    }
}

/**
 * Turns a "yyyy-MM-dd HH:mm:ss" string into "yyyy/MM/dd HH:mm", which drops the seconds.
 */
private fun formatDate(dateString: String): String {
    return try {
        // New formatter instances are made on each call, so no SimpleDateFormat is shared between
        // callers. parse reads from the start of the string, so text after the seconds is ignored.
        val inputFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val outputFormat = SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault())
        val date = inputFormat.parse(dateString)
        outputFormat.format(date ?: Date())
    } catch (e: Exception) {
        // Text that cannot be parsed is shown as it is rather than failing the card.
        dateString
    }
}

/**
 * Judges a course as past once its latest active slot, or otherwise its courseTime, has started
 * before now. When there is no time it can read, the result is false, so such courses stay on the
 * list.
 */
internal fun isCourseCompleted(course: Course): Boolean {
    val now = Date()
    if (!course.timeSlots.isNullOrEmpty()) {
        // Capacity is not checked here, so a full slot still counts when finding the latest start;
        // this differs from the card and dialog filters.
        val activeTimeSlots = course.timeSlots.filter { 
            val status = it.status.lowercase()
            status == "active"
        }
        
        if (activeTimeSlots.isNotEmpty()) {
            val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            // Start times that cannot be parsed rank as 0L, the lowest value, so such a slot is
            // picked only when every slot fails to parse. Then the parse below throws and the
            // result is false.
            val latestTimeSlot = activeTimeSlots.maxByOrNull { 
                try {
                    dateFormat.parse(it.startTime)?.time ?: 0L
                } catch (e: Exception) {
                    0L
                }
            }
            
            // This is non-null whenever an active slot exists, so in that case the method returns
            // here and courseTime is never checked. For example, two past slots and one future
            // slot give the future one as latest, so the course is not completed.
            if (latestTimeSlot != null) {
                return try {
                    val date = dateFormat.parse(latestTimeSlot.startTime)
                    date != null && date.before(now)
                } catch (e: Exception) {
                    false
                }
            }
        }
    }
    
    // 處理單一時段（無可用的 timeSlots 時）
    if (!course.courseTime.isNullOrBlank()) {
        // courseTime is used only when the course has no slots or none of them is active.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        return try {
            val date = dateFormat.parse(course.courseTime)
            date != null && date.before(now)
        } catch (e: Exception) {
            false
        }
    }
    
    // No slot and no courseTime to judge by, so the course counts as not completed and stays
    // displayed.
    return false
}
