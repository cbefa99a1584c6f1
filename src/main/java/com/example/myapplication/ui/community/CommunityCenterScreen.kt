package com.example.myapplication.ui.community

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

// PLACEHOLDER: replaced by the real screen
@Composable
fun CommunityCenterScreen(navController: NavController) {
    Text("TODO")
}
@Composable internal fun EntryTitle(entry: com.example.myapplication.model.CommunityEntry) {}
@Composable internal fun NavigationButton(onDismiss: () -> Unit) {}
@Composable internal fun RefreshButton(onRefreshSongs: () -> Unit) {}
@Composable internal fun EntryHeader(entry: com.example.myapplication.model.CommunityEntry) {}
@Composable internal fun EntryDescription(entry: com.example.myapplication.model.CommunityEntry) {}
@Composable internal fun EntryInfo(entry: com.example.myapplication.model.CommunityEntry, context: android.content.Context, navController: NavController) {}
@Composable internal fun SongList(
    songs: List<com.example.myapplication.model.CommunitySong>, isLoadingSongs: Boolean, likingSongId: Int?,
    onLikeSong: (com.example.myapplication.model.CommunitySong) -> Unit, mediaPlayer: android.media.MediaPlayer,
    context: android.content.Context, entry: com.example.myapplication.model.CommunityEntry,
    isSongPlayingState: androidx.compose.runtime.MutableState<Boolean>, bufferingSongIdState: androidx.compose.runtime.MutableState<Int?>,
    playingSongIdState: androidx.compose.runtime.MutableState<Int?>, playingSongIdProvider: androidx.compose.runtime.MutableState<Int?>,
    isSongPlayingProvider: androidx.compose.runtime.MutableState<Boolean>, bufferingSongIdProvider: androidx.compose.runtime.MutableState<Int?>) {}
