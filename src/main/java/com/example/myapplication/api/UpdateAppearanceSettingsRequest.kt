/*
 * Gson request body that maps a user's border choice and badge IDs to snake_case JSON keys.
 */
package com.example.myapplication.api

import com.google.gson.annotations.SerializedName

/**
 * The defaults leave the border null and the badge list empty.
 */
data class UpdateAppearanceSettingsRequest(
    @SerializedName("user_id")
    val userId: String, // 用户ID，必需
    @SerializedName("selected_border_id")
    val selectedBorderId: Int? = null, // 选中的边框ID，可选
    @SerializedName("displayed_badge_ids")
    val displayedBadgeIds: List<Int> = emptyList() // 展示的徽章ID列表，可选
)
