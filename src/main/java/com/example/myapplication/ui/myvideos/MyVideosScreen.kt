/*
 * Lists the signed-in user's own videos from MyVideosViewModel. The user id is read once from
 * saved preferences and remembered, and it is null when nothing is saved or the value is not a
 * string. It is passed on as is, to loadMyVideos when the screen enters composition and to
 * refreshVideos from the retry button. Each video becomes a card with its title and a status line,
 * "-" when status is null.
 */
package com.example.myapplication.ui.myvideos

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
import com.example.myapplication.util.SharedPreferencesHelper
import com.example.myapplication.viewmodel.MyVideosViewModel

/**
 * 我的视频：当前用户自己的视频
 */
@Composable
fun MyVideosScreen(
    viewModel: MyVideosViewModel = viewModel()
) {
    val uiState by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    val userId = remember { SharedPreferencesHelper.getUser(context)["userId"] as? String }

    LaunchedEffect(userId) {
        viewModel.loadMyVideos(userId)
    }

    ListStateView(
        isLoading = uiState.isLoading,
        errorMessage = uiState.errorMessage,
        isEmpty = uiState.videos.isEmpty(),
        emptyText = "暫無視頻",
        onRetry = { viewModel.refreshVideos(userId) }
    ) {
        items(uiState.videos, key = { it.id }) { video ->
            ListItemCard(title = video.title, lines = listOf("狀態：${video.status ?: "-"}"))
        }
    }
}
