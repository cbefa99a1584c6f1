/*
 * Immutable state for the tutorial video screen; the defaults mean empty, idle and error-free.
 */
package com.example.myapplication.viewmodel

import com.example.myapplication.model.TutorialVideo

data class TutorialVideosUiState(
    val videos: List<TutorialVideo> = emptyList(),
    val isLoading: Boolean = false,
    val errorMessage: String? = null
)
