/*
 * Draws a row of small circular badge images, loaded with Coil. A badge is drawn only if its image
 * string is non-blank and ImageUtils.resolveRemotePath turns it into a non-null path.
 */
package com.example.myapplication.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.CachePolicy
import coil.request.ImageRequest
import com.example.myapplication.model.Badge
import com.example.myapplication.util.ImageUtils

/**
 * badgeSize sets both the width and height of every circle.
 */
@Composable
fun BadgesView(
    badges: List<Badge>?,
    badgeSize: Dp = 20.dp
) {
    // A null or empty list draws nothing, not even an empty Row.
    if (!badges.isNullOrEmpty()) {
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Only the first five entries are checked, before any are skipped. If two of those
            // five lack an image, at most three circles appear.
            badges.take(5).forEach { badge ->
                badge.image?.let { imageUrl ->
                    if (imageUrl.isNotBlank()) {
                        val imagePath = ImageUtils.resolveRemotePath(imageUrl)
                        // A badge whose path does not resolve is skipped silently. It leaves no
                        // gap, because spacing applies only between the circles that are drawn.
                        if (imagePath != null) {
                            // The clip comes before the background, so the white fill is circular
                            // too and shows behind transparent or still-loading images.
                            Box(
                                modifier = Modifier
                                    .size(badgeSize)
                                    .clip(CircleShape)
                                    .background(Color.White),
                                contentAlignment = Alignment.TopStart
                            ) {
                                val context = LocalContext.current
                                // Crop scaling fills the circle and trims the edges of non-square
                                // images. The badge name is the accessibility description.
                                AsyncImage(
                                    model = ImageRequest.Builder(context)
                                        .data(imagePath)
                                        .crossfade(true)
                                        .memoryCachePolicy(CachePolicy.ENABLED)
                                        .diskCachePolicy(CachePolicy.ENABLED)
                                        .networkCachePolicy(CachePolicy.ENABLED)
                                        .build(),
                                    contentDescription = badge.name,
                                    modifier = Modifier.fillMaxSize(),
                                    contentScale = ContentScale.Crop
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
