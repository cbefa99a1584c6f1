/*
 * Sign-in screen that keeps its form fields, busy flag and messages in remembered Compose state
 * and calls a UserRepository directly. Sign-in checks input, sets isLoading to disable both action
 * buttons, and runs login in a coroutine. On success it saves the returned user, shows a toast and
 * goes to "main" with "login" removed from the back stack, so back does not return here. Failures
 * show the exception message in red, and the forgot-password result shows in green or red below
 * the buttons.
 */
package com.example.myapplication.ui.login

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import androidx.compose.foundation.Image
import com.example.myapplication.R
import com.example.myapplication.repository.UserRepository
import com.example.myapplication.util.SharedPreferencesHelper
import kotlinx.coroutines.launch

/**
 * 登录页面：登录、忘记密码，以及前往注册
 */
@Composable
fun LoginScreen(navController: NavController) {
    val context = LocalContext.current
    // remember keeps one repository across recompositions; a new one is made only when the screen
    // leaves composition and comes back.
    val repository = remember { UserRepository() }
    // Coroutines launched in this scope are cancelled when the screen leaves composition.
    val coroutineScope = rememberCoroutineScope()

    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var isLoading by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var infoMessage by remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .windowInsetsPadding(WindowInsets.systemBars)
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Image(
            painter = painterResource(id = R.drawable.logo),
            contentDescription = "logo",
            modifier = Modifier.size(96.dp)
        )
        Text(text = "會員登入", fontSize = 22.sp, fontWeight = FontWeight.Bold)
        OutlinedTextField(
            value = email,
            onValueChange = { email = it },
            label = { Text("電郵") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text("密碼") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth()
        )
        Button(
            onClick = {
                if (email.isBlank() || password.isEmpty()) {
                    // Email must be non-blank, but any non-empty password passes, including one
                    // made only of spaces.
                    errorMessage = "請輸入電郵和密碼"
                    return@Button
                }
                isLoading = true
                errorMessage = null
                infoMessage = null
                coroutineScope.launch {
                    // The email is trimmed while the password is sent exactly as typed; login
                    // returns a Result whose onSuccess and onFailure each run only for their own
                    // outcome.
                    repository.login(email.trim(), password).onSuccess { user ->
                        SharedPreferencesHelper.saveUser(
                            context = context,
                            userId = user.id,
                            userEmail = user.email,
                            avatar = user.avatar,
                            cname = user.cname,
                            ename = user.ename,
                            nickname = user.nickname,
                            points = user.points,
                            walletBalance = user.walletBalance,
                            expiryDate = user.expiryDate
                        )
                        // The user is saved before navigating, so the home screen finds the userId
                        // in preferences when its effect reads them on entry.
                        Toast.makeText(context, "登入成功", Toast.LENGTH_SHORT).show()
                        // inclusive = true removes the login entry itself, not just the entries
                        // above it.
                        navController.navigate("main") {
                            popUpTo("login") { inclusive = true }
                        }
                    }.onFailure { e ->
                        errorMessage = e.message ?: "登入失敗"
                    }
                    // Runs after either outcome and re-enables the buttons; on success it runs
                    // after the navigate call has already been made.
                    isLoading = false
                }
            },
            enabled = !isLoading,
            modifier = Modifier.fillMaxWidth()
        ) {
            // The label swaps while a sign-in request is in flight, matching the disabled state.
            Text(if (isLoading) "登入中..." else "登入")
        }
        TextButton(
            onClick = {
                if (email.isBlank()) {
                    errorMessage = "請先輸入電郵"
                    return@TextButton
                }
                errorMessage = null
                infoMessage = null
                coroutineScope.launch {
                    // The reset request does not set isLoading, so the sign-in button stays
                    // enabled while it runs; like sign-in, it sends the trimmed email.
                    repository.forgotPassword(email.trim()).onSuccess {
                        infoMessage = "重設密碼的電郵已發送至 ${email.trim()}"
                    }.onFailure { e ->
                        errorMessage = e.message ?: "忘記密碼請求失敗"
                    }
                }
            },
            enabled = !isLoading
        ) {
            Text("忘記密碼？")
        }
        // Opens the registration screen, which pops itself off the stack to come back here.
        TextButton(onClick = { navController.navigate("register") }) {
            Text("還沒有帳號？註冊")
        }
        // The error and info texts sit below the buttons and appear only while their state is
        // non-null.
        errorMessage?.let { Text(text = it, color = Color(0xFFD32F2F), fontSize = 14.sp) }
        infoMessage?.let { Text(text = it, color = Color(0xFF2E7D32), fontSize = 14.sp) }
    }
}
