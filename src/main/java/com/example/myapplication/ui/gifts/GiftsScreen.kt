/*
 * Shows the gift list from GiftsViewModel inside the shared list state view and asks for gifts
 * again each time the tab becomes selected. Each gift becomes a card with points, quantity and
 * status lines. Rows are keyed by gift id, so the ids must be unique within one list.
 */
package com.example.myapplication.ui.gifts

import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.myapplication.ui.components.ListItemCard
import com.example.myapplication.ui.components.ListStateView
import com.example.myapplication.viewmodel.GiftsViewModel

/**
 * 禮品中心：标签被选中时重新载入禮品
 */
@Composable
fun GiftsScreen(
    isSelected: Boolean,
    viewModel: GiftsViewModel = viewModel()
) {
    val uiState by viewModel.uiState.collectAsState()

    // init 已开始第一次载入，载入进行中时不再重复请求
    LaunchedEffect(isSelected) {
        if (isSelected && !viewModel.uiState.value.isLoading) viewModel.loadGifts()
    }

    ListStateView(
        isLoading = uiState.isLoading,
        errorMessage = uiState.errorMessage,
        isEmpty = uiState.gifts.isEmpty(),
        emptyText = "暫無禮品",
        onRetry = { viewModel.loadGifts() }
    ) {
        items(uiState.gifts, key = { it.id }) { gift ->
            ListItemCard(
                title = gift.name,
                lines = listOf(
                    "所需積分：${gift.pointsRequired}",
                    "數量：${gift.quantity}",
                    "狀態：${gift.status}"
                )
            )
        }
    }
}
