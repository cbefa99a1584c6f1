/*
 * Exposes the home screen state as a read-only flow and fills it from UserRepository. loadHomeData
 * runs in the view model's coroutine scope and first sets the loading flag. It then fetches the
 * profile by email, if one is given, followed by course enrollments and then event enrollments,
 * one after another. Each success is copied into the state, and failures are only logged.
 * updateUserInfo overwrites the profile fields directly, without calling the repository.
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
 * 首页 ViewModel
 */
class HomeViewModel(
    private val repository: UserRepository = UserRepository()
) : ViewModel() {

    /**
     * Only this class writes the mutable flow; observers read it through uiState.
     */
    private val _uiState = MutableStateFlow(HomeUiState())
    val uiState: StateFlow<HomeUiState> = _uiState.asStateFlow()

    /**
     * 加载首页数据
     */
    fun loadHomeData(userId: String, email: String? = null) {
        viewModelScope.launch {
            // Clears any earlier error when a load starts; nothing in this method sets
            // errorMessage again.
            _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = null)

            // 获取用户信息（如果提供了 email）
            if (email != null) {
                // With a null email the profile is not fetched. A failed fetch leaves the previous
                // profile fields unchanged. A null cname or ename becomes an empty string.
                repository.getUser(email).onSuccess { user ->
                    _uiState.value = _uiState.value.copy(
                        userCname = user.cname ?: "",
                        userEname = user.ename ?: "",
                        userNickname = user.nickname,
                        avatar = user.avatar,
                        expiryDate = user.expiryDate,
                        walletBalance = user.walletBalance,
                        points = user.points,
                        badges = user.badges,
                        selectedBorder = user.selectedBorder,
                        memberBorder = user.memberBorder
                    )
                }.onFailure { error ->
                    Log.e("HomeViewModel", "获取用户信息失败: ${error.message}")
                }
            }

            // 加载最近活动
            repository.getUserCourseEnrollments(userId).onSuccess { enrollments ->
                _uiState.value = _uiState.value.copy(recentCourseEnrollments = enrollments)
            }.onFailure { error ->
                Log.e("HomeViewModel", "加载课程报名记录失败: ${error.message}")
            }

            // isLoading is cleared only in this call, on success or on failure. A failed course
            // request does not stop it from running.
            repository.getUserEventEnrollments(userId).onSuccess { enrollments ->
                _uiState.value = _uiState.value.copy(recentEventEnrollments = enrollments, isLoading = false)
            }.onFailure { error ->
                Log.e("HomeViewModel", "加载活动报名记录失败: ${error.message}")
                _uiState.value = _uiState.value.copy(isLoading = false)
            }
        }
    }

    /**
     * 更新用户信息
     */
    fun updateUserInfo(
        cname: String,
        ename: String,
        nickname: String?,
        avatar: String?,
        expiryDate: String?,
        walletBalance: Double,
        points: Int
    ) {
        // Replaces only the seven profile fields; badges, borders, enrollments and the flags keep
        // their values.
        _uiState.value = _uiState.value.copy(
            userCname = cname,
            userEname = ename,
            userNickname = nickname,
            avatar = avatar,
            expiryDate = expiryDate,
            walletBalance = walletBalance,
            points = points
        )
    }
}
