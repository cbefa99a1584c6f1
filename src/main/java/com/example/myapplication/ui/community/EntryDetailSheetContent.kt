/*
 * Builds the full-screen detail sheet for one community entry: a top bar with the entry title, a
 * dismiss button and a refresh action, then a divider, then a lazy list of header, description,
 * info and song list. It keeps no state of its own. The MediaPlayer and the three MutableState
 * holders go unchanged to SongList, so the caller owns playback state and shares it with anything
 * else that reads those holders. Dismiss and refresh are only forwarded as callbacks.
 */
package com.example.myapplication.ui.community

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.example.myapplication.model.CommunityEntry
import com.example.myapplication.model.CommunitySong

/**
 * TopAppBar is experimental in Material 3, so this opt-in is needed for the call below to compile.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun EntryDetailSheetContent(
    entry: CommunityEntry,
    context: Context,
    controller: NavController,
    songs: List<CommunitySong>,
    isLoadingSongs: Boolean,
    likingSongId: Int?,
    onLikeSong: (CommunitySong) -> Unit,
    mediaPlayer: MediaPlayer,
    onDismiss: () -> Unit,
    onRefreshSongs: () -> Unit,
    isSongPlayingState: MutableState<Boolean>,
    bufferingSongIdState: MutableState<Int?>,
    playingSongIdState: MutableState<Int?>
) {
    // Column hands each child only the height left after the earlier ones, so the LazyColumn fills
    // what remains below the bar and divider.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 顶部导航栏
        TopAppBar(
            title = { EntryTitle(entry = entry) },
            navigationIcon = { NavigationButton(onDismiss = onDismiss) },
            actions = {
                RefreshButton(onRefreshSongs = onRefreshSongs)
            },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = MaterialTheme.colorScheme.surface
            )
        )

        HorizontalDivider()

        // 内容主体
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Each section is its own lazy item, so the 16 dp spacing and 24 dp vertical padding
            // apply between and around these four blocks.
            item {
                EntryHeader(entry = entry)
            }

            item {
                EntryDescription(entry = entry)
            }

            item {
                EntryInfo(
                    entry = entry,
                    context = context,
                    navController = controller
                )
            }

            // The whole song list is a single lazy item, so all its songs are laid out together
            // rather than as separate lazy rows.
            item {
                SongList(
                    songs = songs,
                    isLoadingSongs = isLoadingSongs,
                    likingSongId = likingSongId,
                    onLikeSong = onLikeSong,
                    mediaPlayer = mediaPlayer,
                    context = context,
                    entry = entry,
                    isSongPlayingState = isSongPlayingState,
                    bufferingSongIdState = bufferingSongIdState,
                    playingSongIdState = playingSongIdState
                )
            }
        }
    }
}
