/*
 * Shows an edit form for the signed-in member's profile and sends changes to the server. The id
 * and email come from the record in shared preferences. The email is used to fetch the current
 * user, whose fields are copied once into local form state, and edits stay in that state until
 * Save. Save checks the input, uploads a newly picked picture if there is one, sends the trimmed
 * fields through the repository, and passes the outcome to saveProfileResult or saveProfileError
 * on the main thread. handleSaveSuccess writes a returned user back to shared preferences and
 * leaves the screen after a pause, and handleSaveFailure either fetches the user again or shows
 * the message.
 */
package com.example.myapplication.ui.profile

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.example.myapplication.model.Gender
import com.example.myapplication.model.User
import com.example.myapplication.network.RetrofitClient
import com.example.myapplication.repository.UserRepository
import com.example.myapplication.util.SharedPreferencesHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun ProfileScreen(
    navController: NavController
) {
    // The context serves the preferences read, every toast, and the content resolver that reads a
    // picked image during save.
    val context = LocalContext.current
    // Remembered, so one repository serves the first fetch and every save for as long as the
    // screen stays in composition.
    val repository = remember { UserRepository() }
    // This scope runs the save and the delayed back navigation. It belongs to the composition, so
    // its jobs are cancelled when the screen leaves.
    val coroutineScope = rememberCoroutineScope()
    
    var isLoading by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    
    // 从 SharedPreferences 直接获取用户数据
    val userData = remember {
        // Read once when the screen enters composition, so later preference writes from a save are
        // not seen here until the screen is composed again.
        SharedPreferencesHelper.getUser(context)
    }
    // A missing key, or a value that is not a String, becomes "". An empty userId makes
    // handleSaveProfile refuse to save, and an empty email skips the fetch.
    val userId = (userData["userId"] as? String) ?: ""
    val email = (userData["userEmail"] as? String) ?: ""
    
    // 从服务器获取最新用户信息
    var user by remember { mutableStateOf<User?>(null) }
    // Stays true until the fetched user has been copied into the form. While it is true, the Save
    // button is disabled and shows a spinner.
    var isInitialLoad by remember { mutableStateOf(true) }
    
    // Keyed on Unit, so the fetch runs once each time the screen enters composition. With an empty
    // email, or when the fetch fails, user stays null, the form stays blank and Save stays off, so
    // a blank form never overwrites the stored profile. A failed fetch is shown.
    LaunchedEffect(Unit) {
        // With an empty email, nothing is fetched.
        if (email.isNotEmpty()) {
            repository.getUser(email).onSuccess { fetchedUser ->
                user = fetchedUser
            }.onFailure { errorMessage = it.message ?: "未知錯誤" }
        }
    }
    
    // 表单字段（初始化为空，将在 LaunchedEffect 中设置）
    var cname by remember { mutableStateOf("") }
    // These defaults (blank text, MALE, no avatar) are what the form shows until the fetched user
    // is copied in.
    var ename by remember { mutableStateOf("") }
    var nickname by remember { mutableStateOf("") }
    var selectedGender by remember { mutableStateOf(Gender.MALE) }
    var phone by remember { mutableStateOf("") }
    var whatsapp by remember { mutableStateOf("") }
    var instagram by remember { mutableStateOf("") }
    // Holds either the server's avatar string or, after a pick, the content URI of the chosen
    // image. The avatar section displays both forms.
    var avatar by remember { mutableStateOf<String?>(null) }
    
    // Picking is limited to images by the request at onSelectImage.
    val imagePickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia(),
        onResult = { uri ->
            uri?.let {
                // A cancelled pick returns a null uri and leaves the current avatar unchanged. A
                // pick only changes local state, and nothing is uploaded until Save.
                avatar = it.toString()
            }
        }
    )
    
    // 初始化表单数据（只在首次加载时）
    LaunchedEffect(user) {
        // This effect re-runs every time user changes, including after a save. Only the first
        // non-null user is copied, because isInitialLoad turns false at the end. If any assignment
        // throws, the flag stays true and Save stays disabled.
        if (isInitialLoad && user != null) {
            user?.let { u ->
                try {
                    cname = u.cname
                    ename = u.ename
                    // Optional server fields become "" so the text fields always get a String.
                    nickname = u.nickname ?: ""
                    // Safe gender parsing - fallback to MALE if parsing fails
                    val safeGender = try {
                        u.gender
                    } catch (e: Exception) {
                        Log.e("ProfileScreen", "Gender parsing error, using MALE", e)
                        Gender.MALE
                    }
                    selectedGender = safeGender
                    phone = u.phone ?: ""
                    whatsapp = u.whatsapp ?: ""
                    instagram = u.instagram ?: ""
                    // Copying the server avatar here is what later lets the save path tell a new
                    // pick from an unchanged picture.
                    avatar = u.avatar
                    isInitialLoad = false
                } catch (e: Exception) {
                    Log.e("ProfileScreen", "Error updating form from user data", e)
                    e.printStackTrace()
                }
            }
        }
    }
    
    val scrollState = rememberScrollState()
    val density = androidx.compose.ui.platform.LocalDensity.current
    // Kept in state outside the connection, so the accumulated pull survives the connection being
    // rebuilt.
    var pullDistance by remember { mutableStateOf(0f) }
    // The threshold is in pixels for the current density. At a density of 2.75, 120.dp is 330px.
    val dragThresholdPx = with(density) { 120.dp.toPx() }
    // 在顶部继续下拉超过阈值时返回上一页
    val pullToDismissConnection = remember(scrollState.value) {
        object : NestedScrollConnection {
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                // Only downward drags that arrive while the column is at its very top count. For
                // example, at 330px, drags of 120, 120 and 120 px add up to 120, 240 and 360, and
                // the third drag pops the screen.
                if (available.y > 0f && scrollState.value == 0) {
                    pullDistance += available.y
                    if (pullDistance > dragThresholdPx) {
                        // The counter is reset before popping, so the next pull starts again from
                        // zero.
                        pullDistance = 0f
                        navController.popBackStack()
                    }
                } else if (available.y < 0f) {
                    // Any upward movement cancels a partial pull. A drag with no y component
                    // leaves the count as it is.
                    pullDistance = 0f
                }
                // Nothing is consumed, so the whole delta still reaches the vertical scroll after
                // this callback.
                return Offset.Zero
            }
        }
    }
    
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .windowInsetsPadding(WindowInsets.systemBars)
            .nestedScroll(pullToDismissConnection)
            .verticalScroll(scrollState)
    ) {
        Text(
            text = "修改個人資料",
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 16.dp, bottom = 24.dp),
            textAlign = TextAlign.Center
        )
        
        ProfileAvatarSection(
            avatar = avatar,
            onSelectImage = {
                imagePickerLauncher.launch(
                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                )
            }
        )
        
        ProfileFormFields(
            cname = cname,
            onCnameChange = { cname = it },
            ename = ename,
            onEnameChange = { ename = it },
            nickname = nickname,
            onNicknameChange = { nickname = it },
            selectedGender = selectedGender,
            onGenderChange = { selectedGender = it },
            phone = phone,
            onPhoneChange = { phone = it },
            whatsapp = whatsapp,
            onWhatsappChange = { whatsapp = it },
            instagram = instagram,
            onInstagramChange = { instagram = it }
        )
        
        Spacer(modifier = Modifier.height(32.dp))
        
        ProfileActionButtons(
            isLoading = isLoading || isInitialLoad,
            onSaveClick = {
                handleSaveProfile(
                    context = context,
                    repository = repository,
                    coroutineScope = coroutineScope,
                    userId = userId,
                    email = email,
                    newAvatar = avatar?.takeIf { it != user?.avatar },
                    cname = cname,
                    ename = ename,
                    nickname = nickname,
                    selectedGender = selectedGender,
                    phone = phone,
                    whatsapp = whatsapp,
                    instagram = instagram,
                    onLoadingChange = { isLoading = it },
                    onUserUpdate = { user = it },
                    onError = { errorMessage = it },
                    onSuccess = { navController.popBackStack() }
                )
            },
            onSuspendClick = {
                // 暂停账号功能（预留实现）
                Toast.makeText(context, "暫停帳號功能開發中", Toast.LENGTH_SHORT).show()
            }
        )
        
        Spacer(modifier = Modifier.height(16.dp))
    }
    
    // 错误提示
    errorMessage?.let { error ->
        AlertDialog(
            onDismissRequest = { errorMessage = null },
            title = { Text("錯誤") },
            text = { Text(error, fontSize = 16.sp) },
            confirmButton = {
                TextButton(
                    onClick = { errorMessage = null }
                ) {
                    Text("確定")
                }
            }
        )
    }
    
}

@Composable
private fun ProfileAvatarSection(
    avatar: String?,
    onSelectImage: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // 头像显示区域
        Box(
            modifier = Modifier
                .size(120.dp)
                .clip(CircleShape)
                .background(Color.LightGray),
            contentAlignment = Alignment.Center
        ) {
            // An empty string is treated like null and shows the person icon.
            if (avatar != null && avatar.isNotEmpty()) {
                // Coil loads the model string, which may be a server address or a content URI from
                // the picker. The gallery drawable shows while the image loads.
                AsyncImage(
                    model = avatar,
                    contentDescription = "头像",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                    placeholder = painterResource(id = android.R.drawable.ic_menu_gallery)
                )
            } else {
                Icon(
                    imageVector = Icons.Default.Person,
                    contentDescription = null,
                    modifier = Modifier.size(60.dp),
                    tint = Color.Gray
                )
            }
        }
        
        Spacer(modifier = Modifier.height(12.dp))
        
        // 选择图片按钮
        Text(
            text = "選擇圖片",
            color = Color(0xFF2196F3),
            fontSize = 14.sp,
            modifier = Modifier.clickable(onClick = onSelectImage)
        )
    }
}

@Composable
private fun ProfileFormFields(
    cname: String,
    onCnameChange: (String) -> Unit,
    ename: String,
    onEnameChange: (String) -> Unit,
    nickname: String,
    onNicknameChange: (String) -> Unit,
    selectedGender: Gender,
    onGenderChange: (Gender) -> Unit,
    phone: String,
    onPhoneChange: (String) -> Unit,
    whatsapp: String,
    onWhatsappChange: (String) -> Unit,
    instagram: String,
    onInstagramChange: (String) -> Unit
) {
    // A stateless form. Every value comes from the caller and every edit goes back through its
    // callback, so ProfileScreen's state is the single source of truth.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp)
    ) {
        ProfileTextField(
            label = "中文姓名",
            value = cname,
            onValueChange = onCnameChange
        )
        ProfileTextField(
            label = "英文姓名",
            value = ename,
            onValueChange = onEnameChange
        )
        ProfileTextField(
            label = "昵稱",
            value = nickname,
            onValueChange = onNicknameChange
        )
        GenderSelector(
            selectedGender = selectedGender,
            onGenderChange = onGenderChange
        )
        ProfileTextField(
            label = "電話",
            value = phone,
            onValueChange = onPhoneChange
        )
        ProfileTextField(
            label = "WhatsApp",
            value = whatsapp,
            onValueChange = onWhatsappChange
        )
        ProfileTextField(
            label = "Instagram",
            value = instagram,
            onValueChange = onInstagramChange,
            placeholder = "請輸入Instagram帳號"
        )
    }
}

@Composable
private fun ProfileTextField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String? = null
) {
    // The label is a separate Text above the field instead of the field's own label slot, so it
    // never moves into the border.
    Column {
        Text(
            text = label,
            fontSize = 14.sp,
            color = Color.Black,
            modifier = Modifier.padding(bottom = 8.dp)
        )
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            placeholder = placeholder?.let { { Text(it) } },
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = Color.White,
                unfocusedContainerColor = Color.White
            ),
            shape = RoundedCornerShape(8.dp)
        )
    }
}

@Composable
private fun GenderSelector(
    selectedGender: Gender,
    onGenderChange: (Gender) -> Unit
) {
    Column {
        Text(
            text = "性別",
            fontSize = 14.sp,
            color = Color.Black,
            modifier = Modifier.padding(bottom = 8.dp)
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Each chip takes weight 1f, so the three share the row in equal thirds. Exactly one
            // is selected because all three compare against the single selectedGender.
            FilterChip(
                selected = selectedGender == Gender.MALE,
                onClick = { onGenderChange(Gender.MALE) },
                label = { Text("男") },
                modifier = Modifier.weight(1f)
            )
            FilterChip(
                selected = selectedGender == Gender.FEMALE,
                onClick = { onGenderChange(Gender.FEMALE) },
                label = { Text("女") },
                modifier = Modifier.weight(1f)
            )
            FilterChip(
                selected = selectedGender == Gender.OTHER,
                onClick = { onGenderChange(Gender.OTHER) },
                label = { Text("其他") },
                modifier = Modifier.weight(1f)
            )
        }
    }
}

@Composable
private fun ProfileActionButtons(
    isLoading: Boolean,
    onSaveClick: () -> Unit,
    onSuspendClick: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // 保存修改按钮
        Button(
            onClick = onSaveClick,
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp),
            enabled = !isLoading,
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFF2196F3)
            ),
            shape = RoundedCornerShape(8.dp)
        ) {
            // The spinner replaces the label while the profile loads or a save runs. The button is
            // disabled at the same time.
            if (isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                    color = Color.White
                )
            } else {
                Text(
                    text = "保存修改",
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
        
        // 暂停帐号按钮
        Button(
            onClick = onSuspendClick,
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFFF44336)
            ),
            shape = RoundedCornerShape(8.dp)
        ) {
            Text(
                text = "暫停帳號",
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * Runs on the main thread from the Save click. The checks happen before any loading state is set,
 * so a rejected tap leaves the button enabled. Network and file work run in coroutineScope, and
 * the outcome always comes back through saveProfileResult or saveProfileError.
 */
private fun handleSaveProfile(
    context: Context,
    repository: UserRepository,
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    userId: String,
    email: String,
    newAvatar: String?,
    cname: String,
    ename: String,
    nickname: String,
    selectedGender: Gender,
    phone: String,
    whatsapp: String,
    instagram: String,
    onLoadingChange: (Boolean) -> Unit,
    onUserUpdate: (User) -> Unit,
    onError: (String) -> Unit,
    onSuccess: () -> Unit
) {
    // The id is checked first. A missing login record stops the save here, whatever the form
    // holds.
    if (userId.isEmpty()) {
        Toast.makeText(context, "用戶ID不存在", Toast.LENGTH_SHORT).show()
        return
    }
    
    // A name of only spaces counts as empty, since the trim() calls below would send it as "".
    if (cname.isBlank() || ename.isBlank()) {
        Toast.makeText(context, "請填寫中文姓名和英文姓名", Toast.LENGTH_SHORT).show()
        return
    }
    
    // Loading is set before the coroutine starts, so the button is disabled from the moment of the
    // tap.
    onLoadingChange(true)
    coroutineScope.launch {
        try {
            // A newly picked picture is uploaded first; the server keeps it as the member's avatar.
            if (newAvatar != null) {
                // The whole image is read into memory and base64-encoded without line breaks. If
                // openInputStream returns null, the !! throws and the catch below handles it.
                val bytes = context.contentResolver.openInputStream(android.net.Uri.parse(newAvatar))!!.use { it.readBytes() }
                val upload = RetrofitClient.apiService.uploadAvatar(
                    mapOf("user_id" to userId, "image_base64" to android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP))
                ).body()
                // Anything but status "success" throws, so the profile update is never sent after
                // a failed upload.
                if (upload?.status != "success") throw Exception(upload?.message ?: "頭像上載失敗")
            }
            // Optional fields left blank are sent as "". The gender is sent as its value property,
            // not the enum name.
            val result = repository.updateProfile(
                userId = userId,
                cname = cname.trim(),
                ename = ename.trim(),
                nickname = nickname.trim(),
                gender = selectedGender.value,
                phone = phone.trim(),
                whatsapp = whatsapp.trim(),
                instagram = instagram.trim()
            )
            
            // The result handlers run on Main because they show toasts and write Compose state.
            // Loading is cleared before either handler runs, while the delayed pop from the
            // success path is still pending.
            withContext(Dispatchers.Main) {
                saveProfileResult(
                    result = result,
                    onLoadingChange = onLoadingChange,
                    context = context,
                    email = email,
                    repository = repository,
                    coroutineScope = coroutineScope,
                    onUserUpdate = onUserUpdate,
                    onSuccess = onSuccess,
                    onError = onError
                )
            }
        } catch (e: Exception) {
            // Catches failures from reading the image, the upload and the update call, and also
            // anything thrown while handling the result.
            withContext(Dispatchers.Main) {
                saveProfileError(e, onLoadingChange, context, onError)
            }
        }
    }
}

/**
 * Handles a save whose server reply carried the updated user. The order is: check completeness,
 * write preferences, update screen state, toast, then pop after a delay. Nothing after the check
 * runs for an incomplete user, so the screen stays open and its form is kept.
 */
internal fun handleSaveSuccess(
    context: Context,
    updatedUser: User,
    email: String,
    repository: UserRepository,
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    onUserUpdate: (User) -> Unit,
    onSuccess: () -> Unit
) {
    // 验证 updatedUser 数据完整性
    try {
        Log.d("ProfileScreen", "保存成功，检查用户数据完整性...")
        // These logs record only whether each field is empty, not its value.
        Log.d("ProfileScreen", "updatedUser.id: ${updatedUser.id.isEmpty()}")
        Log.d("ProfileScreen", "updatedUser.email: ${updatedUser.email.isEmpty()}")
        Log.d("ProfileScreen", "updatedUser.cname: ${updatedUser.cname.isEmpty()}")
        Log.d("ProfileScreen", "updatedUser.ename: ${updatedUser.ename.isEmpty()}")
        
        // For example, a reply with an empty email shows the re-login toast and returns. No
        // preferences are written and no navigation happens.
        if (updatedUser.id.isEmpty() || updatedUser.email.isEmpty() ||
            updatedUser.cname.isEmpty() || updatedUser.ename.isEmpty()
        ) {
            Log.e("ProfileScreen", "用户数据不完整 - id: ${updatedUser.id}, email: ${updatedUser.email}")
            Toast.makeText(context, "用戶數據不完整，請重新登錄", Toast.LENGTH_LONG).show()
            return
        }
        
        Log.d("ProfileScreen", "保存用户数据到 SharedPreferences...")
        // Besides the profile fields, this stores the points, walletBalance and expiryDate from
        // the reply, so the whole stored record follows the server's copy.
        SharedPreferencesHelper.saveUser(
            context = context,
            userId = updatedUser.id,
            userEmail = updatedUser.email,
            avatar = updatedUser.avatar,
            cname = updatedUser.cname,
            ename = updatedUser.ename,
            nickname = updatedUser.nickname,
            points = updatedUser.points,
            walletBalance = updatedUser.walletBalance,
            expiryDate = updatedUser.expiryDate
        )
        Log.d("ProfileScreen", "更新 UI 状态...")
        
        // 更新用户状态（这会触发 LaunchedEffect，更新表单字段）
        // 但由于 isInitialLoad 已经 false，不会覆盖表单字段
        onUserUpdate(updatedUser)
        Toast.makeText(context, "資料已更新", Toast.LENGTH_SHORT).show()
        Log.d("ProfileScreen", "准备返回上一页...")
        
        // 延迟返回
        coroutineScope.launch {
            // The pause gives the toast time to appear before the screen is popped. Because the
            // job runs in the composition's scope, it is dropped if the screen leaves first.
            delay(500)
            onSuccess()
        }
    } catch (e: Exception) {
        Log.e("ProfileScreen", "保存用户数据失败: ${e.message}", e)
        e.printStackTrace()
        // Reached only after the server update succeeded, so the message says the save worked but
        // the local copy did not.
        Toast.makeText(context, "保存成功，但更新本地数据失败: ${e.message}", Toast.LENGTH_LONG).show()
    }
}

/**
 * Handles a failed update result. Depending on the message, it either fetches the user again or
 * shows an error. This helper never changes loading state.
 */
internal fun handleSaveFailure(
    context: Context,
    exception: Throwable,
    email: String,
    repository: UserRepository,
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    onUserUpdate: (User) -> Unit,
    onError: (String) -> Unit,
    onSuccess: () -> Unit
) {
    // A null message becomes "未知錯誤". The matches below test this final string.
    val errorMsg = exception.message ?: "未知錯誤"
    Log.e("ProfileScreen", "更新失败: $errorMsg", exception)
    
    // 如果错误是"需要重新获取用户信息"，尝试重新获取用户信息
    // A failure whose message contains "需要重新获取" is treated as an update that succeeded without
    // returning a user. The user is fetched again by email, and the screen pops whether or not
    // that fetch works. With an empty email, this case falls through to the error branch.
    if (errorMsg.contains("需要重新获取") && email.isNotEmpty()) {
        // 尝试重新获取用户信息
        Log.d("ProfileScreen", "更新成功，重新获取用户信息")
        coroutineScope.launch {
            // On success, reloadSavedUser gets the fetched user on the main thread.
            repository.getUser(email).onSuccess { reloadedUser ->
                withContext(Dispatchers.Main) {
                    reloadSavedUser(reloadedUser, context, onSuccess, onUserUpdate, coroutineScope)
                }
            }.onFailure { e ->
                Log.e("ProfileScreen", "重新获取用户信息失败: ${e.message}")
                // 即使重新获取失败，也显示成功消息（因为更新已经成功）
                Toast.makeText(context, "更新成功，但獲取最新資料失敗", Toast.LENGTH_SHORT).show()
                // Pops right away, without the half-second delay used on the success path.
                onSuccess()
            }
        }
    } else {
        // 提供更友好的错误消息
        val friendlyMessage = when {
            // Any message that mentions "手機號碼" passes through unchanged. The second rule turns an
            // English reply into the Chinese text, so a message such as "phone number already
            // exists" becomes "此手機號碼已被其他用戶使用".
            errorMsg.contains("手機號碼已被其他用戶使用") || errorMsg.contains("手機號碼") -> errorMsg
            errorMsg.contains("phone") && errorMsg.contains("already") -> "此手機號碼已被其他用戶使用"
            else -> errorMsg
        }
        // The same text appears twice, as a long toast and through onError, which opens
        // ProfileScreen's error dialog.
        Toast.makeText(context, friendlyMessage, Toast.LENGTH_LONG).show()
        onError(friendlyMessage)
    }
}
