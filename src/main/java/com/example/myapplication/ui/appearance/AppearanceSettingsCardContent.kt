package com.example.myapplication.ui.appearance

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.myapplication.ui.components.BadgesView
import com.example.myapplication.ui.components.MemberAvatarView
import com.example.myapplication.viewmodel.AppearanceSettingsUiState

/**
 * Reads uiState.value at each use, so every change to the state recomposes this preview.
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

        MemberAvatarView(
            avatarUrl = uiState.value.userAvatar,
            borderImageUrl = uiState.value.memberBorderImageUrl, // 會員預設邊框
            customBorderImageUrl = uiState.value.selectedBorderImageUrl, // 個人化選擇的邊框
            clothingImageUrl = null, // 預覽頁面不顯示服裝圖片
            size = 120.dp,
            isNetworkImage = false
        )

        // 顯示用戶名稱和徽章
        if (!uiState.value.userNickname.isNullOrEmpty()) {
            // Nickname and badges are grouped so they sit 8dp apart, closer than the outer 16dp
            // spacing.
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The elvis fallback is never reached after the check above, but re-reading value
                // stops the compiler from carrying that non-null check over.
                Text(
                    text = uiState.value.userNickname ?: "",
                    fontSize = 14.sp,
                    color = Color.Gray
                )
                if (!uiState.value.displayedBadges.isNullOrEmpty()) {
                    BadgesView(
                        badges = uiState.value.displayedBadges,
                        badgeSize = 28.dp
                    )
                }
            }
        } else {
            // Without a nickname, badges still show, alone under the avatar with the outer 16dp
            // spacing.
            if (!uiState.value.displayedBadges.isNullOrEmpty()) {
                BadgesView(
                    badges = uiState.value.displayedBadges,
                    badgeSize = 28.dp
                )
            }
        }
    }
}

// PLACEHOLDER
@Composable
fun AppearanceSettingsScreen(navController: androidx.navigation.NavController) {}
