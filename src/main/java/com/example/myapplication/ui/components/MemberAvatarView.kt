/*
 * Draws a circular avatar of the given size. A grey circle is clipped out, and it holds either the
 * resolved avatar image, cropped to fill, or a grey person icon. Up to three overlay images are
 * stacked over it in a fixed order. Every URL goes through the local path helper: with
 * isNetworkImage true, relative server paths become full addresses and blank or null ones are
 * dropped; otherwise any non-blank string goes to the image loader unchanged.
 */
package com.example.myapplication.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import coil.compose.AsyncImage
import com.example.myapplication.util.ImageUtils

/**
 * 會員頭像：圓形頭像，其上依次疊加服裝圖片、會員邊框及個人化選擇的邊框
 */
@Composable
fun MemberAvatarView(avatarUrl: String?, borderImageUrl: String?, customBorderImageUrl: String?, clothingImageUrl: String?, size: Dp, isNetworkImage: Boolean) {
    // 網絡圖片的相對路徑補成完整地址，其他路徑照原樣使用；空白時不顯示
    fun path(url: String?) = if (isNetworkImage) ImageUtils.resolveRemotePath(url) else url?.takeIf { it.isNotBlank() }

    // Only the inner Box is clipped, so the overlays below cover the full square while only the
    // photo is cut to a circle.
    Box(modifier = Modifier.size(size), contentAlignment = Alignment.Center) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clip(CircleShape)
                .background(Color.LightGray),
            contentAlignment = Alignment.Center
        ) {
            val avatarPath = path(avatarUrl)
            if (avatarPath != null) {
                // Crop scales the photo to cover the whole circle and trims what sticks out, so
                // non-square pictures never leave grey gaps.
                AsyncImage(
                    model = avatarPath,
                    contentDescription = "頭像",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            } else {
                // Fallback when the avatar path resolves to null; for example size 120.dp gives a
                // 60.dp icon centred in the circle.
                Icon(
                    imageVector = Icons.Default.Person,
                    contentDescription = null,
                    modifier = Modifier.size(size / 2),
                    tint = Color.Gray
                )
            }
        }
        // 後畫的在上層：自選邊框蓋在會員邊框之上
        listOf(clothingImageUrl, borderImageUrl, customBorderImageUrl).forEach { url ->
            path(url)?.let {
                // Fit keeps the whole overlay image visible inside the square, so a frame drawn
                // for the full size is not cropped at its edges.
                AsyncImage(
                    model = it,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit
                )
            }
        }
    }
}
