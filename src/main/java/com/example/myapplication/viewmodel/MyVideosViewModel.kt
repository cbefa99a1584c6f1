/*
 * Loads the signed-in user's own video list through the repository and exposes it as a read-only
 * state flow for the screen to observe. Each call to loadMyVideos or refreshVideos launches a
 * coroutine in viewModelScope. That coroutine first marks the state as loading, then writes either
 * the videos or an error message into the same state object.
 */
package com.example.myapplication.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.myapplication.repository.UserRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 我的视频页面 ViewModel
 */
class MyVideosViewModel(
    private val repository: UserRepository = UserRepository()
) : ViewModel() {
    
    /**
     * The state is changed only through copy, so any field a step does not name keeps its previous
     * value.
     */
    private val _uiState = MutableStateFlow(MyVideosUiState())
    val uiState: StateFlow<MyVideosUiState> = _uiState.asStateFlow()
    
    /**
     * 加载用户自己的视频列表
     */
    fun loadMyVideos(userId: String?) {
        viewModelScope.launch {
            // Any earlier error is cleared before the null check, so a later success leaves
            // errorMessage null.
            _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = null)
            
            if (userId == null) {
                Log.e("MyVideosViewModel", "用户ID为空，无法加载用户视频")
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    errorMessage = "用户未登录"
                )
                return@launch
            }
            
            // 获取用户自己的视频列表
            repository.getUserVideos(userId)
                .onSuccess { videos ->
                    Log.d("MyVideosViewModel", "获取到 ${videos.size} 个用户自己的视频")
                    videos.forEach { video ->
                        Log.d("MyVideosViewModel", "视频: ${video.title}, status=${video.status}")
                    }
                    _uiState.value = _uiState.value.copy(
                        videos = videos,
                        isLoading = false
                    )
                }
                .onFailure { error ->
                    Log.e("MyVideosViewModel", "加载视频失败: ${error.message}")
                    // The videos field is left untouched here, so a failed refresh still shows the
                    // previously loaded list.
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        errorMessage = error.message ?: "加载视频失败"
                    )
                }
        }
    }
    
    /**
     * 刷新视频列表
     */
    fun refreshVideos(userId: String?) {
        loadMyVideos(userId)
    }
}
