/*
 * Builds the home page from HomeViewModel state. On entry it reads the saved login and, when a
 * user id is present, loads home data for that id and the saved email. The scrolling column then
 * shows the avatar with member and chosen borders, names, badges, a spinner or error, a summary
 * card, buttons to the profile and appearance routes, and two enrollment cards. Both kinds of
 * enrollment records are flattened into name and detail-line pairs, so one private card composable
 * renders both.
 */
package com.example.myapplication.ui.home

import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.example.myapplication.ui.components.BadgesView
import com.example.myapplication.ui.components.MemberAvatarView
import com.example.myapplication.util.SharedPreferencesHelper
import com.example.myapplication.viewmodel.HomeViewModel
import java.util.Locale

/**
 * 首頁：會員資料、頭像、徽章及最近的課程和活動報名
 */
@Composable
fun HomeScreen(
    navController: NavController,
    viewModel: HomeViewModel = viewModel()
) {
    val uiState by viewModel.uiState.collectAsState()
    val context = LocalContext.current

    // 每次進入畫面都重新載入，所以從修改個人資料或外觀設定返回後顯示最新資料
    LaunchedEffect(Unit) {
        val userData = SharedPreferencesHelper.getUser(context)
        // Saved values come back as Any?; a missing or non-string userId becomes an empty string,
        // no load is started, and the screen keeps its initial state.
        val userId = (userData["userId"] as? String) ?: ""
        Log.d("HomeScreen", "載入首頁資料 - userId: $userId")
        if (userId.isNotEmpty()) {
            // A missing or non-string saved email is passed on as null.
            viewModel.loadHomeData(userId, userData["userEmail"] as? String)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Clothing is passed as null, so at most the member border and then the chosen border are
        // drawn over the photo, the chosen one on top.
        MemberAvatarView(
            avatarUrl = uiState.avatar,
            borderImageUrl = uiState.memberBorder?.image,
            customBorderImageUrl = uiState.selectedBorder?.image,
            clothingImageUrl = null,
            size = 120.dp,
            isNetworkImage = true
        )
        Text(text = uiState.userCname, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text(text = uiState.userEname, fontSize = 16.sp, color = Color.Gray)
        // isNullOrEmpty hides both a missing and an empty nickname; a nickname of only spaces is
        // still shown.
        if (!uiState.userNickname.isNullOrEmpty()) {
            Text(text = "昵稱：${uiState.userNickname}", fontSize = 14.sp)
        }
        BadgesView(badges = uiState.badges, badgeSize = 28.dp)

        if (uiState.isLoading) {
            CircularProgressIndicator(modifier = Modifier.size(24.dp))
        }
        uiState.errorMessage?.let { Text(text = it, color = Color.Red) }

        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(text = "會員到期日：${uiState.expiryDate ?: "-"}")
                // The first $ is a literal dollar sign and Locale.ENGLISH keeps a dot as the
                // decimal separator on any device locale, so a balance of 12.5 prints as $12.50.
                Text(text = "錢包餘額：$${String.format(Locale.ENGLISH, "%.2f", uiState.walletBalance)}")
                Text(text = "積分：${uiState.points}")
            }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Button(onClick = { navController.navigate("profile") }) { Text("修改個人資料") }
            OutlinedButton(onClick = { navController.navigate("appearance") }) { Text("外觀設定") }
        }

        EnrollmentSection(
            title = "最近課程報名",
            emptyText = "暫無課程報名記錄",
            items = uiState.recentCourseEnrollments.map {
                // Each course becomes its name plus a time line, with "-" when courseTime is null,
                // and a status line.
                it.courseName to listOf("時間：${it.courseTime ?: "-"}", "狀態：${it.status}")
            }
        )
        // Events without a name fall back to a label built from the event id, and a null status
        // shows as "-".
        EnrollmentSection(
            title = "最近活動報名",
            emptyText = "暫無活動報名記錄",
            items = uiState.recentEventEnrollments.map {
                (it.eventName ?: "活動 #${it.eventId}") to listOf("狀態：${it.status ?: "-"}")
            }
        )
    }
}

/**
 * 報名記錄卡片：每項一個名稱及其下的細節行
 */
@Composable
private fun EnrollmentSection(title: String, emptyText: String, items: List<Pair<String, List<String>>>) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(text = title, fontWeight = FontWeight.Bold)
            // The empty text shows only when the list is empty; the loop below then draws nothing,
            // so the card still keeps its title.
            if (items.isEmpty()) {
                Text(text = emptyText, color = Color.Gray)
            }
            // Details appear in list order, one small grey line each, under the plain item name.
            items.forEach { (name, details) ->
                Column {
                    Text(text = name)
                    details.forEach { Text(text = it, fontSize = 12.sp, color = Color.Gray) }
                }
            }
        }
    }
}
