/*
 * Loads gifts from UserRepository into a read-only StateFlow for the UI, first at construction,
 * then whenever loadGifts is called again. Each call sets loading and clears the error before
 * asking the repository, so the UI sees a loading state even when the request later fails.
 */
package com.example.myapplication.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.myapplication.repository.UserRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class GiftsViewModel(
    private val repository: UserRepository = UserRepository()
) : ViewModel() {
    
    private val _uiState = MutableStateFlow(GiftsUiState())
    val uiState: StateFlow<GiftsUiState> = _uiState.asStateFlow()
    
    init {
        loadGifts()
    }
    
    fun loadGifts() {
        // The whole load runs in viewModelScope, so it is cancelled when the ViewModel is cleared.
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(
                isLoading = true,
                errorMessage = null
            )
            
            val result = repository.getGifts()
            
            // On failure the old gift list is kept; a failure with no message still sets errorMessage.
            result.onSuccess { gifts ->
                _uiState.value = _uiState.value.copy(
                    gifts = gifts,
                    isLoading = false
                )
            }.onFailure { exception ->
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    errorMessage = exception.message ?: "加载礼品失败"
                )
            }
        }
    }
}
