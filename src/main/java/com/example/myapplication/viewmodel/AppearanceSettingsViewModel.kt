/*
 * Holds the appearance-settings screen state in one StateFlow and fills it from two sources: the
 * user record from UserRepository, and the border and badge lists from ApiService. loadData
 * fetches the user first, then starts the border load and the badge load as separate coroutines,
 * each with its own loading flag. selectBorder and toggleBadge change only local state.
 * saveSettings sends the current border id and displayed badge ids to the server and reports the
 * outcome through a callback. Every update copies the latest state, so fields set by one step
 * survive the others.
 */
package com.example.myapplication.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.myapplication.api.ApiService
import com.example.myapplication.api.UpdateAppearanceSettingsRequest
import com.example.myapplication.model.AvatarBorder
import com.example.myapplication.model.Badge
import com.example.myapplication.network.RetrofitClient
import com.example.myapplication.repository.UserRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Both dependencies have defaults, so the class can be built without arguments, while tests can
 * pass substitutes.
 */
class AppearanceSettingsViewModel(
    private val repository: UserRepository = UserRepository(),
    private val apiService: ApiService = RetrofitClient.apiService
) : ViewModel() {

    private val _uiState = MutableStateFlow(AppearanceSettingsUiState())
    val uiState: StateFlow<AppearanceSettingsUiState> = _uiState.asStateFlow()

    fun loadData(userId: String, email: String? = null) {
        viewModelScope.launch {
            // 載入用戶資料
            if (email != null) {
                // The user lookup finishes before the list loads start; when email is null or the
                // lookup fails, the avatar, nickname and border fields keep their previous values.
                repository.getUser(email).onSuccess { user ->
                    _uiState.value = _uiState.value.copy(
                        userAvatar = user.avatar,
                        userNickname = user.nickname,
                        memberBorderImageUrl = user.memberBorder?.image,
                        selectedBorderId = user.selectedBorder?.id,
                        selectedBorderImageUrl = user.selectedBorder?.image
                    )
                }
            }

            // 載入可用邊框
            loadAvailableBorders(userId)

            // 載入可用勳章
            loadAvailableBadges(userId)
        }
    }

    private fun loadAvailableBorders(userId: String) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoadingBorders = true)
            try {
                val response = apiService.getAvailableBorders(userId)
                // A 2xx response whose body status is anything other than "success" is handled the
                // same as a failure.
                if (response.isSuccessful && response.body()?.status == "success") {
                    _uiState.value = _uiState.value.copy(
                        availableBorders = response.body()?.data ?: emptyList(),
                        isLoadingBorders = false
                    )
                } else {
                    // On failure only the flag is cleared, so a border list loaded earlier stays
                    // in the state.
                    _uiState.value = _uiState.value.copy(isLoadingBorders = false)
                }
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(isLoadingBorders = false)
            }
        }
    }

    private fun loadAvailableBadges(userId: String) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoadingBadges = true)
            try {
                val response = apiService.getAvailableBadges(userId)
                if (response.isSuccessful && response.body()?.status == "success") {
                    // A missing body or data field becomes an empty list, which leads to an empty
                    // displayed set below.
                    val badges = response.body()?.data ?: emptyList()
                    // 初始設置：選擇 displayOrder 最小的前 5 個，如果都沒有 displayOrder，則選前 5 個
                    val displayedIds = if (badges.isNotEmpty() && badges.any { it.displayOrder != null }) {
                        // Only badges with a displayOrder are picked. For example, with ids 1 to 7
                        // where id 5 has order 1 and id 3 has order 2, the displayed ids are {5,
                        // 3}, and the unordered badges do not fill the other three slots.
                        badges
                            .filter { it.displayOrder != null }
                            .sortedWith(compareBy({ it.displayOrder ?: Int.MAX_VALUE }, { it.id }))
                            .take(5)
                            .map { it.id }
                            .toSet()
                    } else {
                        // Taken when no badge has an order: ids 1 to 7 give {1, 2, 3, 4, 5}.
                        badges.sortedBy { it.id }.take(5).map { it.id }.toSet()
                    }
                    // 計算已排序的展示勳章列表
                    val displayedBadges = badges
                        .sortedWith(
                            compareBy<Badge>({ it.displayOrder ?: Int.MAX_VALUE })
                                .thenBy { it.id }
                        )
                        .filter { displayedIds.contains(it.id) }
                        .take(5)
                    // displayedBadges uses the same ordering as updateBadgeDisplay: displayOrder
                    // first, nulls last, ties broken by id. This keeps the order stable when
                    // badges are toggled later.
                    _uiState.value = _uiState.value.copy(
                        availableBadges = badges,
                        displayedBadgeIds = displayedIds,
                        displayedBadges = displayedBadges,
                        isLoadingBadges = false
                    )
                } else {
                    _uiState.value = _uiState.value.copy(isLoadingBadges = false)
                }
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(isLoadingBadges = false)
            }
        }
    }

    /**
     * Passing null clears the selection; memberBorderImageUrl is never changed here.
     */
    fun selectBorder(border: AvatarBorder?) {
        _uiState.value = _uiState.value.copy(
            selectedBorderId = border?.id,
            selectedBorderImageUrl = border?.image
        )
    }

    fun toggleBadge(badge: Badge) {
        // The set is copied so the stored state is replaced, not changed in place.
        val currentIds = _uiState.value.displayedBadgeIds.toMutableSet()
        // A shown badge is removed. Otherwise it is added only while fewer than five are shown, so
        // a sixth pick leaves the set as it was.
        if (currentIds.contains(badge.id)) {
            currentIds.remove(badge.id)
        } else if (currentIds.size < 5) {
            currentIds.add(badge.id)
        }
        
        // 重新計算已排序的展示勳章列表，並同步更新所有依賴的狀態
        updateBadgeDisplay(currentIds)
    }
    
    private fun updateBadgeDisplay(displayedIds: Set<Int>) {
        // Ids with no matching badge stay in displayedBadgeIds and are still sent by saveSettings,
        // but they are left out of displayedBadges.
        val availableBadges = _uiState.value.availableBadges
        // If this runs before any badges have loaded, the ids are kept and the displayed list is
        // empty.
        if (availableBadges.isEmpty()) {
            _uiState.value = _uiState.value.copy(
                displayedBadgeIds = displayedIds,
                displayedBadges = emptyList()
            )
            return
        }
        
        // 根據 displayOrder 排序，如果 displayOrder 為 null，則排在後面
        val sortedBadges = availableBadges
            .sortedWith(
                compareBy<Badge> { it.displayOrder ?: Int.MAX_VALUE }
                    .thenBy { it.id }
            )
            .filter { displayedIds.contains(it.id) }
            .take(5)
        
        _uiState.value = _uiState.value.copy(
            displayedBadgeIds = displayedIds,
            displayedBadges = sortedBadges
        )
    }

    /**
     * The callback runs inside viewModelScope, after isSaving has been cleared.
     */
    fun saveSettings(userId: String, callback: (Boolean, String?) -> Unit) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isSaving = true)
            try {
                // The selection is read at this point, and the badge set becomes a list in the
                // set's iteration order.
                val request = UpdateAppearanceSettingsRequest(
                    userId,
                    _uiState.value.selectedBorderId,
                    _uiState.value.displayedBadgeIds.toList()
                )
                val response = apiService.updateAppearanceSettings(request)
                if (response.isSuccessful && response.body()?.status == "success") {
                    _uiState.value = _uiState.value.copy(isSaving = false)
                    callback(true, null)
                } else {
                    _uiState.value = _uiState.value.copy(isSaving = false)
                    // Uses the server's message when the body has one, else the fixed fallback
                    // text.
                    callback(false, response.body()?.message ?: "保存失敗")
                }
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(isSaving = false)
                // e.message can be null, so the callback may receive false with no message.
                callback(false, e.message)
            }
        }
    }
}
