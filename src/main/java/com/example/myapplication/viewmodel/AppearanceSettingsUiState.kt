package com.example.myapplication.viewmodel

import com.example.myapplication.model.AvatarBorder
import com.example.myapplication.model.Badge

/**
 * 外觀設定頁面 UI 狀態
 *
 * - memberBorderImageUrl: 會員邊框圖片（用於基本邊框顯示）
 * - selectedBorderId: 裝飾邊框 ID
 * - displayedBadgeIds: 徽章顯示清單
 */
data class AppearanceSettingsUiState(
    val userAvatar: String? = null,
    val userNickname: String? = null,

    // 基本邊框
    val memberBorderImageUrl: String? = null,

    // 裝飾邊框
    val selectedBorderId: Int? = null,
    val selectedBorderImageUrl: String? = null,
    val availableBorders: List<AvatarBorder> = emptyList(),

    // 徽章
    val availableBadges: List<Badge> = emptyList(),
    val displayedBadgeIds: Set<Int> = emptySet(),
    val displayedBadges: List<Badge>? = null,

    val isLoadingBorders: Boolean = false,
    val isLoadingBadges: Boolean = false,
    val isSaving: Boolean = false
)
