/*
 * Immutable gift screen state; each change makes a copy.
 */
package com.example.myapplication.viewmodel

import com.example.myapplication.model.Gift

data class GiftsUiState(
    val gifts: List<Gift> = emptyList(),
    val isLoading: Boolean = false,
    val errorMessage: String? = null
)
