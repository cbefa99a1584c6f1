/*
 * Lets a DisposableEffect return this object so that the MediaPlayer is released when the effect
 * leaves composition.
 */
package com.example.myapplication.ui.community

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult

/**
 * MediaPlayer 释放助手
 *
 * 在 DisposableEffect 中释放 MediaPlayer
 */
class MediaPlayerReleaser(private val mediaPlayer: MediaPlayer) : DisposableEffectResult {
    override fun dispose() {
        mediaPlayer.release()
    }
}
