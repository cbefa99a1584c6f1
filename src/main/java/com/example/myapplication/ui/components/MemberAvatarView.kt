package com.example.myapplication.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

// PLACEHOLDER
@Composable
fun MemberAvatarView(avatarUrl: String?, borderImageUrl: String?, customBorderImageUrl: String?, clothingImageUrl: String?, size: Dp, isNetworkImage: Boolean) {}
