/*
 * Shows tutorial videos from TutorialVideosViewModel, reloaded with the remembered saved user id,
 * which may be null. Each card marks the video as free or members-only. Tapping it opens the
 * resolved video address through an ACTION_VIEW intent, or shows a toast when the address resolves
 * to null.
 */
package com.example.myapplication.ui.tutorial

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.myapplication.ui.components.ListItemCard
import com.example.myapplication.ui.components.ListStateView
import com.example.myapplication.util.ImageUtils
import com.example.myapplication.util.SharedPreferencesHelper
import com.example.myapplication.viewmodel.TutorialVideosViewModel

/**
 * 教学视频：按用户群组过滤后的视频，点按以设备的播放器打开
 */
@Composable
fun TutorialVideosScreen(
    viewModel: TutorialVideosViewModel = viewModel()
) {
    val uiState by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    val userId = remember { SharedPreferencesHelper.getUser(context)["userId"] as? String }

    // init 载入时没有用户，这里以保存的用户重新载入，群组限定的视频才能显示
    LaunchedEffect(userId) {
        viewModel.loadVideos(userId)
    }

    ListStateView(
        isLoading = uiState.isLoading,
        errorMessage = uiState.errorMessage,
        isEmpty = uiState.videos.isEmpty(),
        emptyText = "暫無教學視頻",
        onRetry = { viewModel.loadVideos(userId) }
    ) {
        // Keys by video id, so ids must be unique in one list.
        items(uiState.videos, key = { it.id }) { video ->
            ListItemCard(
                title = video.title,
                lines = listOf(if (video.isFree) "免費" else "會員專享")
            ) {
                // A relative path such as "videos/a.mp4" gets the API base address prepended; a
                // null or blank videoUrl gives null and leads to the toast.
                val url = ImageUtils.resolveRemotePath(video.videoUrl)
                if (url != null) {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } else {
                    Toast.makeText(context, "此視頻暫無播放連結", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
