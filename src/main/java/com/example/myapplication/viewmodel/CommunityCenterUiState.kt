/*
 * Holds the screen state for the community center: the entry list, songs grouped per entry and the
 * yearly ranking, each with its own loading flag and error text.
 */
package com.example.myapplication.viewmodel

import com.example.myapplication.model.CommunityEntry
import com.example.myapplication.model.CommunitySong
import com.example.myapplication.model.YearlyRankingUser

/**
 * The defaults describe an empty, idle screen with no selected entry, no song being liked and no
 * errors.
 */
data class CommunityCenterUiState(
    val entries: List<CommunityEntry> = emptyList(),
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val selectedEntry: CommunityEntry? = null,
    val songsByEntry: Map<Int, List<CommunitySong>> = emptyMap(),
    val isLoadingSongs: Boolean = false,
    val songsError: String? = null,
    val likingSongId: Int? = null,
    val yearlyRanking: List<YearlyRankingUser> = emptyList(),
    val isLoadingRanking: Boolean = false,
    val rankingError: String? = null
)
