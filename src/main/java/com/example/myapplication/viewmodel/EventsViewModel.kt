/*
 * Loads events from UserRepository into a StateFlow that the UI observes, starting at construction
 * and again on refresh. Each load sets loading with no error, then on success stores the list and
 * logs the new state, or on failure keeps the old list, logs the full stack trace and stores the
 * message or a fallback text.
 */
package com.example.myapplication.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.myapplication.repository.UserRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class EventsViewModel(
    private val repository: UserRepository = UserRepository()
) : ViewModel() {
    
    private val _uiState = MutableStateFlow(EventsUiState())
    val uiState: StateFlow<EventsUiState> = _uiState.asStateFlow()
    
    init {
        loadEvents()
    }
    
    /**
     * 加载活动列表
     */
    fun loadEvents() {
        viewModelScope.launch {
            android.util.Log.d("EventsViewModel", "开始加载活动...")
            _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = null)
            
            val result = repository.getEvents()
            result.onSuccess { events ->
                android.util.Log.d("EventsViewModel", "成功加载 ${events.size} 个活动")
                events.forEach { event ->
                    android.util.Log.d("EventsViewModel", "活动: ${event.name}, status: ${event.status}, showInFrontend: ${event.showInFrontend}")
                }
                // Builds the state before assigning it so the logged count and flag match exactly
                // what is published; errorMessage is reset again here though the start of the load
                // already cleared it.
                val newState = _uiState.value.copy(
                    events = events,
                    isLoading = false,
                    errorMessage = null
                )
                android.util.Log.d("EventsViewModel", "更新 UI 状态 - events count: ${newState.events.size}, isLoading: ${newState.isLoading}")
                _uiState.value = newState
            }.onFailure { exception ->
                android.util.Log.e("EventsViewModel", "加载活动失败: ${exception.message}")
                // stackTraceToString puts the whole trace, causes included, into one log entry.
                android.util.Log.e("EventsViewModel", "异常堆栈: ${exception.stackTraceToString()}")
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    errorMessage = exception.message ?: "加载活动失败"
                )
            }
        }
    }
    
    /**
     * 刷新活动列表
     */
    fun refreshEvents() {
        loadEvents()
    }
}
