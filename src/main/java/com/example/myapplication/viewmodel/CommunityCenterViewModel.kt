/*
 * Keeps the community screen's state in a single StateFlow that the UI reads through uiState and
 * that only this class changes. Each loader launches a coroutine in viewModelScope, sets its own
 * loading flag and clears its error, asks UserRepository for data, then writes either the data or
 * the error message. If the error has no message, the fallback "載入失敗" is used. Song lists are
 * cached per entry id in songsByEntry, and a successful like reloads that entry's songs and the
 * yearly ranking.
 */
package com.example.myapplication.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.myapplication.model.CommunityEntry
import com.example.myapplication.model.CommunitySong
import com.example.myapplication.repository.UserRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CommunityCenterViewModel(
    private val repository: UserRepository = UserRepository()
) : ViewModel() {

    private val _uiState = MutableStateFlow(CommunityCenterUiState())
    val uiState: StateFlow<CommunityCenterUiState> = _uiState.asStateFlow()

    /**
     * Entries start loading as soon as the view model is built, so nothing has to call loadEntries
     * first.
     */
    init {
        loadEntries()
    }

    fun loadYearlyRanking(userId: String?) {
        // With a null or blank id the method returns without touching state, so any earlier
        // ranking and error stay visible.
        if (userId.isNullOrBlank()) {
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(isLoadingRanking = true, rankingError = null) }
            val result = repository.getYearlyRanking(userId)
            result
                .onSuccess { rankings ->
                    _uiState.update {
                        it.copy(
                            yearlyRanking = rankings,
                            isLoadingRanking = false,
                            rankingError = null
                        )
                    }
                }
                .onFailure { throwable ->
                    _uiState.update { it.copy(isLoadingRanking = false, rankingError = throwable.message ?: "載入失敗") }
                }
        }
    }

    fun loadEntries() {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            val result = repository.getCommunityEntries()
            result
                .onSuccess { entries ->
                    _uiState.update {
                        it.copy(
                            entries = entries,
                            isLoading = false,
                            errorMessage = null
                        )
                    }
                }
                .onFailure { throwable ->
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = throwable.message ?: "載入失敗"
                        )
                    }
                }
        }
    }

    fun refreshEntries() {
        loadEntries()
    }

    fun selectEntry(entry: CommunityEntry?) {
        _uiState.update {
            it.copy(
                selectedEntry = entry
            )
        }
    }

    fun ensureSongsLoaded(entryId: Int, userId: String?) {
        // Only a key that is present counts, so an empty list still counts as loaded; a failed
        // load stores no key, so a later call tries again.
        if (_uiState.value.songsByEntry.containsKey(entryId)) {
            return
        }
        loadSongs(entryId = entryId, userId = userId)
    }

    fun loadSongs(entryId: Int, userId: String?, forceRefresh: Boolean = false) {
        viewModelScope.launch {
            // The cached list is removed inside the coroutine before the request is sent, so if
            // the request fails the entry has no list and ensureSongsLoaded will load it again.
            if (forceRefresh) {
                _uiState.update { state ->
                    val updated = state.songsByEntry.toMutableMap()
                    updated.remove(entryId)
                    state.copy(songsByEntry = updated)
                }
            }
            // One isLoadingSongs and one songsError cover the loads of every entry.
            _uiState.update { it.copy(isLoadingSongs = true, songsError = null) }
            val result = repository.getCommunitySongs(entryId, userId)
            result
                .onSuccess { songs ->
                    _uiState.update { state ->
                        val updated = state.songsByEntry.toMutableMap()
                        // A copy of the map is changed and put back, so the state gets a new map
                        // and the old one is never changed in place.
                        updated[entryId] = songs
                        state.copy(
                            songsByEntry = updated,
                            isLoadingSongs = false,
                            songsError = null
                        )
                    }
                }
                .onFailure { throwable ->
                    _uiState.update { it.copy(isLoadingSongs = false, songsError = throwable.message ?: "載入失敗") }
                }
        }
    }

    fun likeSong(userId: String, song: CommunitySong, entry: CommunityEntry) {
        if (userId.isBlank()) {
            return
        }
        // A song with no entryId cannot be liked, because the request needs the entry id.
        val entryId = song.entryId ?: return
        // Only a song that is not yet liked, has canLike set, and belongs to an active entry goes
        // on to the request.
        if (!entry.isActive || song.isLiked || !song.canLike) {
            return
        }
        viewModelScope.launch {
            // likingSongId holds the id of the song whose like request is still running.
            _uiState.update { it.copy(likingSongId = song.id, songsError = null) }
            val result = repository.likeCommunitySong(userId, song.id, entryId)
            // A Result is always either a success or a failure, so one of these two branches
            // always runs.
            when {
                result.isSuccess -> {
                    // loadSongs and loadYearlyRanking each launch their own coroutine and return
                    // at once, so likingSongId is cleared before the reloads finish.
                    loadSongs(entryId = entryId, userId = userId)
                    loadYearlyRanking(userId)
                    _uiState.update { it.copy(likingSongId = null) }
                }
                result.isFailure -> {
                    _uiState.update {
                        it.copy(
                            likingSongId = null,
                            songsError = result.exceptionOrNull()?.message ?: "點讚失敗"
                        )
                    }
                }
            }
        }
    }
}
