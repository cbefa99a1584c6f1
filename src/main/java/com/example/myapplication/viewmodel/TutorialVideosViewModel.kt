/*
 * Loads tutorial videos, filters them by the viewer's group membership and publishes the result as
 * state. A load fetches the user's groups first, then the videos, and keeps only the videos the
 * viewer may see before writing the list into the state flow. Only one load runs at a time: each
 * call cancels the previous job. The init block starts a load with no user ID.
 */
package com.example.myapplication.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.myapplication.repository.UserRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 培训视频页面的 ViewModel
 * 管理视频列表数据的加载
 */
class TutorialVideosViewModel(
    private val repository: UserRepository = UserRepository()
) : ViewModel() {

    private val _uiState = MutableStateFlow(TutorialVideosUiState())
    val uiState: StateFlow<TutorialVideosUiState> = _uiState.asStateFlow()

    // 新的加载会取消仍在进行的旧加载，旧结果不会覆盖新列表
    private var loadJob: Job? = null

    /**
     * With no user ID the group set is empty, so this first load shows only public videos and
     * videos whose access type is not recognised.
     */
    init {
        // 初始化时加载视频列表
        loadVideos()
    }

    /**
     * 加载视频列表
     */
    fun loadVideos(userId: String? = null) {
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // The old list stays in state while loading, because only the loading flag and the
            // error are changed.
            _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = null)
            
            // 如果有用户ID，获取用户所属的群组ID列表
            val userGroups = if (!userId.isNullOrBlank()) {
                val groupsResult = repository.getUserGroups(userId)
                // A failed group lookup is not reported. It becomes an empty set, which hides
                // every specific-access video.
                groupsResult.getOrNull() ?: emptyList()
            } else {
                emptyList()
            }
            
            // 提取用户群组ID列表
            val userGroupIds = userGroups.map { it.id }.toSet()
            Log.d("TutorialVideosViewModel", "用户群组ID: $userGroupIds")
            
            val result = repository.getTutorialVideos(userId)
            // 仓库把取消也当作失败返回，已被取消的旧加载在这里停下，不写入状态
            ensureActive()
            result.onSuccess { videos ->
                Log.d("TutorialVideosViewModel", "成功加载 ${videos.size} 个视频（过滤前）")
                
                // 过滤视频：根据访问类型和用户群组
                val filteredVideos = videos.filter { video ->
                    when (video.accessType) {
                        "public" -> {
                            // 公开视频：所有人都可以看到
                            true
                        }
                        "specific" -> {
                            // 指定范围视频：需要用户属于允许的群组
                            if (video.allowedGroups.isNullOrEmpty()) {
                                // 没有 allowed_groups 时，只要用户属于任一群组即可访问
                                val hasAccess = userGroupIds.isNotEmpty()
                                Log.w("TutorialVideosViewModel", "视频 ${video.id} (${video.title}) - accessType=specific 但没有 allowed_groups，用户群组数量=${userGroupIds.size}，hasAccess=$hasAccess")
                                // For example, a user in any one group sees such a video, while a
                                // user with no groups does not.
                                hasAccess
                            } else {
                                // 检查用户是否属于allowed_groups中的任何一个群组
                                val hasAccess = video.allowedGroups.any { groupId -> userGroupIds.contains(groupId) }
                                Log.d("TutorialVideosViewModel", "视频 ${video.id} (${video.title}) - accessType=specific, allowedGroups=${video.allowedGroups}, userGroups=$userGroupIds, hasAccess=$hasAccess")
                                // Example: allowedGroups [a, b] with user groups {b} gives true,
                                // while user groups {c} gives false.
                                hasAccess
                            }
                        }
                        else -> {
                            // 其他访问类型，默认允许
                            true
                        }
                    }
                }
                
                Log.d("TutorialVideosViewModel", "过滤后剩余 ${filteredVideos.size} 个视频")
                // The whole list is replaced, so videos filtered out now disappear even if an
                // earlier load showed them.
                _uiState.value = _uiState.value.copy(
                    videos = filteredVideos,
                    isLoading = false
                )
            }.onFailure { error ->
                Log.e("TutorialVideosViewModel", "加载视频失败: ${error.message}")
                // A failure leaves the previously shown list in place and only sets the error
                // message.
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    errorMessage = error.message ?: "加载视频失败"
                )
            }
        }
    }

}
