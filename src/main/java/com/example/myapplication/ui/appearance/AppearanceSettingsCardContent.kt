/*
 * Shows an appearance settings screen where the user picks one decorative border and toggles
 * displayed badges, with a live avatar preview above the choices. User id and email are read once
 * from SharedPreferences and passed to the view model's loadData when the screen enters
 * composition. The view model's uiState is collected into a Compose State that both the screen and
 * the preview read. Chip clicks go to selectBorder or toggleBadge, and the save button calls
 * saveSettings, whose callback shows a toast and leaves the screen on success.
 */
package com.example.myapplication.ui.appearance

import android.util.Log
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
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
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
import com.example.myapplication.viewmodel.AppearanceSettingsUiState
import com.example.myapplication.viewmodel.AppearanceSettingsViewModel

/**
 * Takes the State object rather than its value, so every read of uiState.value happens inside this
 * composable and recomposes it when the state changes.
 */
@Composable
private fun AppearanceSettingsCardContent(
    uiState: State<AppearanceSettingsUiState>
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "預覽",
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )

        // Passes both the member's default border and the user's chosen border; how the two are
        // combined is up to MemberAvatarView.
        MemberAvatarView(
            avatarUrl = uiState.value.userAvatar,
            borderImageUrl = uiState.value.memberBorderImageUrl, // 會員預設邊框
            customBorderImageUrl = uiState.value.selectedBorderImageUrl, // 個人化選擇的邊框
            clothingImageUrl = null, // 預覽頁面不顯示服裝圖片
            size = 120.dp,
            isNetworkImage = true
        )

        // 顯示用戶名稱和徽章
        if (!uiState.value.userNickname.isNullOrEmpty()) {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The elvis is still needed because uiState.value is read again here, so the
                // earlier null check cannot smart-cast it.
                Text(
                    text = uiState.value.userNickname ?: "",
                    fontSize = 14.sp,
                    color = Color.Gray
                )
                // Badges render only when the list is non-null and non-empty; otherwise nothing
                // appears below the name.
                if (!uiState.value.displayedBadges.isNullOrEmpty()) {
                    BadgesView(
                        badges = uiState.value.displayedBadges,
                        badgeSize = 28.dp
                    )
                }
            }
        } else {
            if (!uiState.value.displayedBadges.isNullOrEmpty()) {
                BadgesView(
                    badges = uiState.value.displayedBadges,
                    badgeSize = 28.dp
                )
            }
        }
    }
}

/**
 * 外觀設定頁面：選擇裝飾邊框及展示徽章（最多 5 個），預覽後保存
 */
@Composable
fun AppearanceSettingsScreen(
    navController: NavController,
    viewModel: AppearanceSettingsViewModel = viewModel()
) {
    val uiState = viewModel.uiState.collectAsState()
    val context = LocalContext.current
    // remember keeps the SharedPreferences read to once, instead of repeating it on every
    // recomposition.
    val userData = remember { SharedPreferencesHelper.getUser(context) }
    // A missing or non-String userId becomes an empty string, which is still passed to loadData
    // and saveSettings.
    val userId = (userData["userId"] as? String) ?: ""

    // The Unit key runs this load once when the screen enters composition; it does not run again
    // if the values read above change.
    LaunchedEffect(Unit) {
        viewModel.loadData(userId, userData["userEmail"] as? String)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .windowInsetsPadding(WindowInsets.systemBars)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { navController.popBackStack() }) { Text("返回") }
            Text(text = "外觀設定", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }

        AppearanceSettingsCardContent(uiState)

        Text(text = "裝飾邊框", fontSize = 16.sp, fontWeight = FontWeight.Bold)
        // The spinner is shown next to the chips rather than replacing them, so any borders
        // already in the list stay clickable while loading.
        if (uiState.value.isLoadingBorders) CircularProgressIndicator()
        // This chip stands for no border: it is selected when selectedBorderId is null, and
        // clicking it passes null to clear the choice.
        FilterChip(
            selected = uiState.value.selectedBorderId == null,
            onClick = { viewModel.selectBorder(null) },
            label = { Text("無") }
        )
        // A chip is selected when its id matches selectedBorderId; a border with a null name and
        // id 3 is labelled "邊框 3".
        uiState.value.availableBorders.forEach { border ->
            FilterChip(
                selected = uiState.value.selectedBorderId == border.id,
                onClick = { viewModel.selectBorder(border) },
                label = { Text(border.name ?: "邊框 ${border.id}") }
            )
        }

        Text(text = "展示徽章（最多 5 個）", fontSize = 16.sp, fontWeight = FontWeight.Bold)
        if (uiState.value.isLoadingBadges) CircularProgressIndicator()
        // Selection is membership in displayedBadgeIds. This loop does not enforce the five-badge
        // limit from the heading, so any cap depends on toggleBadge.
        uiState.value.availableBadges.forEach { badge ->
            FilterChip(
                selected = uiState.value.displayedBadgeIds.contains(badge.id),
                onClick = { viewModel.toggleBadge(badge) },
                label = { Text(badge.name ?: "徽章 ${badge.id}") }
            )
        }

        // Disabling the button while isSaving is true blocks repeat submissions until the current
        // save finishes.
        Button(
            onClick = {
                viewModel.saveSettings(userId) { ok, msg ->
                    Log.d("AppearanceSettingsScreen", "保存外觀設定 - ok: $ok, message: $msg")
                    // On failure the toast shows the returned message, or a generic failure text
                    // when msg is null.
                    Toast.makeText(context, if (ok) "已保存" else msg ?: "保存失敗", Toast.LENGTH_SHORT).show()
                    if (ok) navController.popBackStack()
                }
            },
            enabled = !uiState.value.isSaving,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(if (uiState.value.isSaving) "保存中..." else "保存")
        }
    }
}
