/*
 * Shows one icon whose shape, spoken label and tint all switch on isPlaying.
 */
package com.example.myapplication.ui.community

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/**
 * 播放/暂停图标组件
 */
@Composable
internal fun PlayPauseIcon(isPlaying: Boolean) {
    // While playing, the Close icon stands for pause, labelled 暫停 and tinted primary; otherwise a
    // play arrow labelled 播放 in onPrimaryContainer.
    Icon(
        imageVector = if (isPlaying) Icons.Default.Close else Icons.Default.PlayArrow,
        contentDescription = if (isPlaying) "暫停" else "播放",
        tint = if (isPlaying) {
            MaterialTheme.colorScheme.primary
        } else {
            MaterialTheme.colorScheme.onPrimaryContainer
        }
    )
}
