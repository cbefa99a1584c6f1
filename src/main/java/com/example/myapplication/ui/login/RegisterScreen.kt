/*
 * Registration form that keeps every text field, a gender choice and the password in remembered
 * Compose state. Submitting checks only that email and password are filled in. It then calls
 * register in a coroutine with all text fields trimmed except the password and the selected
 * Gender's value. Success shows a toast and pops back to the previous screen, and failure shows
 * the exception message in red. RegisterField draws the plain single-line fields, so each form
 * line only binds a label, a value and a setter.
 */
package com.example.myapplication.ui.login

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.example.myapplication.model.Gender
import com.example.myapplication.repository.UserRepository
import kotlinx.coroutines.launch

/**
 * 注册页面：成功后返回登录页面
 */
@Composable
fun RegisterScreen(navController: NavController) {
    val context = LocalContext.current
    val repository = remember { UserRepository() }
    val coroutineScope = rememberCoroutineScope()

    var ename by remember { mutableStateOf("") }
    var cname by remember { mutableStateOf("") }
    var nickname by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    // Defaults to MALE, so a gender is always sent even if no chip is tapped.
    var gender by remember { mutableStateOf(Gender.MALE) }
    var phone by remember { mutableStateOf("") }
    var whatsapp by remember { mutableStateOf("") }
    var instagram by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var isLoading by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .windowInsetsPadding(WindowInsets.systemBars)
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(text = "註冊新帳號", fontSize = 22.sp, fontWeight = FontWeight.Bold)
        RegisterField("英文名", ename) { ename = it }
        RegisterField("中文名", cname) { cname = it }
        RegisterField("暱稱", nickname) { nickname = it }
        RegisterField("電郵", email) { email = it }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The three chips act as a single choice: each is selected only when its value equals
            // the state, and tapping one replaces the state, so exactly one is marked.
            listOf(Gender.MALE to "男", Gender.FEMALE to "女", Gender.OTHER to "其他").forEach { (value, text) ->
                FilterChip(selected = gender == value, onClick = { gender = value }, label = { Text(text) })
            }
        }
        RegisterField("電話", phone) { phone = it }
        RegisterField("WhatsApp", whatsapp) { whatsapp = it }
        RegisterField("Instagram", instagram) { instagram = it }
        // Unlike RegisterField, this field masks its input.
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text("密碼") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth()
        )
        Button(
            onClick = {
                if (email.isBlank() || password.isEmpty()) {
                    // Only email and password are required; the other fields may stay empty and
                    // are then sent as empty strings.
                    errorMessage = "請輸入電郵和密碼"
                    return@Button
                }
                isLoading = true
                errorMessage = null
                coroutineScope.launch {
                    // Each text field is trimmed here, while the password keeps any leading or
                    // trailing spaces.
                    repository.register(
                        ename = ename.trim(),
                        cname = cname.trim(),
                        nickname = nickname.trim(),
                        email = email.trim(),
                        gender = gender.value,
                        phone = phone.trim(),
                        whatsapp = whatsapp.trim(),
                        instagram = instagram.trim(),
                        password = password
                    ).onSuccess {
                        Toast.makeText(context, "註冊成功，請登入", Toast.LENGTH_SHORT).show()
                        // Pops this screen, returning to the screen that opened it, normally
                        // login; the entered email is not carried back.
                        navController.popBackStack()
                    }.onFailure { e ->
                        errorMessage = e.message ?: "註冊失敗"
                    }
                    // Runs after either outcome and re-enables the button, after popBackStack on
                    // success.
                    isLoading = false
                }
            },
            enabled = !isLoading,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(if (isLoading) "註冊中..." else "註冊")
        }
        // Leaves the same way as a successful registration, but without sending anything.
        TextButton(onClick = { navController.popBackStack() }) {
            Text("返回登入")
        }
        errorMessage?.let { Text(text = it, color = Color(0xFFD32F2F), fontSize = 14.sp) }
    }
}

/**
 * Shared single-line, unmasked, full-width text field used for every form entry except the
 * password.
 */
@Composable
private fun RegisterField(label: String, value: String, onValueChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth()
    )
}
