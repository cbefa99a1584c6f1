/*
 * Holds one immutable snapshot of the home screen: profile names, avatar, wallet, points, badges,
 * borders, recent enrollments, and loading and error flags.
 */
package com.example.myapplication.viewmodel

import com.example.myapplication.api.CourseEnrollment
import com.example.myapplication.api.EventEnrollment
import com.example.myapplication.model.AvatarBorder
import com.example.myapplication.model.Badge

/**
 * Every field has a default, so HomeUiState() is a valid empty starting state that is changed only
 * through copy.
 */
data class HomeUiState(
    val userCname: String = "",
    val userEname: String = "",
    val userNickname: String? = null,
    val avatar: String? = null,
    val expiryDate: String? = null,
    val walletBalance: Double = 0.0,
    val points: Int = 0,
    val badges: List<Badge>? = null,
    val selectedBorder: AvatarBorder? = null,
    val memberBorder: AvatarBorder? = null,
    val recentCourseEnrollments: List<CourseEnrollment> = emptyList(),
    val recentEventEnrollments: List<EventEnrollment> = emptyList(),
    val isLoading: Boolean = false,
    val errorMessage: String? = null
)
