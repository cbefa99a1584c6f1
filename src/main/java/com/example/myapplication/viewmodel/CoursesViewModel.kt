/*
 * Loads the course list from UserRepository into a StateFlow that the UI reads, once at
 * construction and again on each refresh. A load marks the state as loading, then either puts in
 * the new list or keeps the old one and stores the exception message or a fallback text.
 */
package com.example.myapplication.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.myapplication.repository.UserRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class CoursesViewModel(
    private val repository: UserRepository = UserRepository()
) : ViewModel() {
    
    private val _uiState = MutableStateFlow(CoursesUiState())
    val uiState: StateFlow<CoursesUiState> = _uiState.asStateFlow()
    
    init {
        loadCourses()
    }
    
    /**
     * 加载课程列表
     */
    fun loadCourses() {
        viewModelScope.launch {
            // Clears any earlier error first, so the success branch need not; overlapping calls
            // are not guarded, so whichever finishes last sets the state.
            _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = null)
            val result = repository.getCourses()
            result.onSuccess { courses ->
                android.util.Log.d("CoursesViewModel", "成功加载 ${courses.size} 个课程")
                courses.forEach { course ->
                    android.util.Log.d("CoursesViewModel", "课程: ${course.name}, status: ${course.status}, showInFrontend: ${course.showInFrontend}, timeSlots: ${course.timeSlots?.size}")
                }
                _uiState.value = _uiState.value.copy(
                    courses = courses,
                    isLoading = false
                )
            }.onFailure { exception ->
                android.util.Log.e("CoursesViewModel", "加载课程失败: ${exception.message}")
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    errorMessage = exception.message ?: "加载课程失败"
                )
            }
        }
    }
    
    /**
     * 刷新课程列表
     */
    fun refreshCourses() {
        // Same as loadCourses: it launches a new coroutine and does not cancel one already
        // running.
        loadCourses()
    }
}
