/*
 * Immutable screen state for events, updated by copying in EventsViewModel.
 */
package com.example.myapplication.viewmodel

import com.example.myapplication.model.Event

data class EventsUiState(
    val events: List<Event> = emptyList(),
    val isLoading: Boolean = false,
    val errorMessage: String? = null
)
