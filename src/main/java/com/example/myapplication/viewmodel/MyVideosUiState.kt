/*
 * Holds the user's video list with loading and error flags for the screen.
 */
package com.example.myapplication.viewmodel

import com.example.myapplication.model.UserVideo

data class MyVideosUiState(
    val videos: List<UserVideo> = emptyList(),
    val isLoading: Boolean = false,
    val errorMessage: String? = null
)
