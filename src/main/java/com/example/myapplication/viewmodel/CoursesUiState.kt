/*
 * Holds the course list, its loading flag and an optional error message.
 */
package com.example.myapplication.viewmodel

import com.example.myapplication.model.Course

data class CoursesUiState(
    val courses: List<Course> = emptyList(),
    val isLoading: Boolean = false,
    val errorMessage: String? = null
)
