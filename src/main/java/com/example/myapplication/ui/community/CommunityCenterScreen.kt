/*
 * Shows the community centre: a yearly like ranking and the song contests from
 * CommunityCenterViewModel's uiState, plus a full-screen dialog for the selected contest. The
 * screen owns one MediaPlayer and three playback states and passes them to SongList as
 * MutableState, so every row shares the same playback. Selecting, liking and refreshing all call
 * back into the ViewModel with a userId read once from SharedPreferencesHelper.
 */
package com.example.myapplication.ui.community

import android.content.Context
import android.media.MediaPlayer
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.example.myapplication.model.CommunityEntry
import com.example.myapplication.model.CommunitySong
import com.example.myapplication.util.ImageUtils
import com.example.myapplication.util.SharedPreferencesHelper
import com.example.myapplication.viewmodel.CommunityCenterViewModel

@Composable
fun CommunityCenterScreen(
    navController: NavController,
    viewModel: CommunityCenterViewModel = viewModel()
) {
    val uiState by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    // A missing or non-String userId becomes "" and is still passed to every ViewModel call.
    val userId = remember { SharedPreferencesHelper.getUser(context)["userId"] as? String ?: "" }

    // 播放器由本頁持有，離開時釋放
    val mediaPlayer = remember { MediaPlayer() }
    // Keyed on the remembered player, so it is set up once and disposed when this screen leaves
    // composition.
    DisposableEffect(mediaPlayer) { MediaPlayerReleaser(mediaPlayer) }
    // These three hold whether the current song is sounding, which song is still preparing and
    // which song is current. They are held here, so closing and reopening the dialog keeps that
    // song marked.
    val isSongPlaying = remember { mutableStateOf(false) }
    val bufferingSongId = remember { mutableStateOf<Int?>(null) }
    val playingSongId = remember { mutableStateOf<Int?>(null) }

    // Runs each time the screen enters composition. uiState is read as it stands at that moment
    // and is not tracked, so later selection changes do not rerun it.
    LaunchedEffect(userId) {
        viewModel.loadYearlyRanking(userId)
        // 從提交歌曲頁返回時，重新載入所選比賽的歌曲
        uiState.selectedEntry?.let { viewModel.loadSongs(it.id, userId) }
    }
    // 歌曲載入或點讚失敗時提示
    LaunchedEffect(uiState.songsError) {
        // Keyed on the message, so the same text twice in a row shows one toast unless songsError
        // goes back to null in between.
        uiState.songsError?.let { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("年度排行榜", fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                // Reloads the contests and the ranking; an open contest's songs are refreshed from
                // its dialog.
                RefreshButton(onRefreshSongs = {
                    viewModel.refreshEntries()
                    viewModel.loadYearlyRanking(userId)
                })
            }
        }
        when {
            // Order matters: the spinner shows only while no rows exist, so a reload keeps the old
            // rows visible. An error then replaces the rows, and an empty list without an error
            // shows the placeholder.
            uiState.isLoadingRanking && uiState.yearlyRanking.isEmpty() -> item { CircularProgressIndicator() }
            uiState.rankingError != null -> item { Text(uiState.rankingError ?: "", color = Color.Red) }
            uiState.yearlyRanking.isEmpty() -> item { Text("暫無排行", color = Color.Gray) }
            else -> itemsIndexed(uiState.yearlyRanking) { index, user ->
                Row {
                    // The rank is the index plus one; with no nickname, the user id is shown.
                    Text("${index + 1}. ${user.nickname ?: user.userId}", modifier = Modifier.weight(1f))
                    Text("${user.totalLikes} 讚")
                }
            }
        }

        item { Text("歌唱比賽", fontWeight = FontWeight.Bold) }
        when {
            // Same order as the ranking, with a retry button that reloads the contests.
            uiState.isLoading && uiState.entries.isEmpty() -> item { CircularProgressIndicator() }
            uiState.errorMessage != null -> item {
                Column {
                    Text(uiState.errorMessage ?: "載入失敗", color = Color.Red)
                    Button(onClick = { viewModel.refreshEntries() }) { Text("重試") }
                }
            }
            uiState.entries.isEmpty() -> item { Text("暫無比賽", color = Color.Gray) }
            else -> items(uiState.entries) { entry ->
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // Setting the selection opens the dialog below; the contest's songs
                            // are requested in the same click.
                            viewModel.selectEntry(entry)
                            viewModel.ensureSongsLoaded(entry.id, userId)
                        }
                ) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Text(entry.title, fontWeight = FontWeight.Bold)
                        EntryHeader(entry = entry)
                    }
                }
            }
        }
    }

    // The dialog exists only while selectedEntry is set; dismissing it clears the selection.
    uiState.selectedEntry?.let { entry ->
        Dialog(
            onDismissRequest = { viewModel.selectEntry(null) },
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            Surface(modifier = Modifier.fillMaxSize()) {
                // Songs come from songsByEntry for this contest id and stay empty until loaded.
                // isLoadingSongs and likingSongId are single values shared by all contests, and
                // refresh forces a reload of this contest only.
                EntryDetailSheetContent(
                    entry = entry,
                    context = context,
                    controller = navController,
                    songs = uiState.songsByEntry[entry.id].orEmpty(),
                    isLoadingSongs = uiState.isLoadingSongs,
                    likingSongId = uiState.likingSongId,
                    onLikeSong = { viewModel.likeSong(userId, it, entry) },
                    mediaPlayer = mediaPlayer,
                    onDismiss = { viewModel.selectEntry(null) },
                    onRefreshSongs = { viewModel.loadSongs(entry.id, userId, forceRefresh = true) },
                    isSongPlayingState = isSongPlaying,
                    bufferingSongIdState = bufferingSongId,
                    playingSongIdState = playingSongId
                )
            }
        }
    }
}

@Composable
internal fun EntryTitle(entry: CommunityEntry) {
    Text(entry.title, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

@Composable
internal fun NavigationButton(onDismiss: () -> Unit) {
    IconButton(onClick = onDismiss) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
    }
}

@Composable
internal fun RefreshButton(onRefreshSongs: () -> Unit) {
    IconButton(onClick = onRefreshSongs) {
        Icon(Icons.Default.Refresh, contentDescription = "重新整理")
    }
}

@Composable
internal fun EntryHeader(entry: CommunityEntry) {
    // Only isActive picks the label: active contests get the primary colour, ended ones grey.
    Text(
        text = if (entry.isActive) "進行中" else "已結束",
        color = if (entry.isActive) MaterialTheme.colorScheme.primary else Color.Gray
    )
}

@Composable
internal fun EntryDescription(entry: CommunityEntry) {
    Text(entry.description ?: "")
}

@Composable
internal fun EntryInfo(entry: CommunityEntry, context: Context, navController: NavController) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // A missing date prints as nothing, leaving that side of the range blank.
        Text("日期：${entry.startDate ?: ""} 至 ${entry.endDate ?: ""}", color = Color.Gray)
        // 只有進行中的比賽接受新歌曲
        if (entry.isActive) {
            // Contest 7 navigates to "submit/7", matching the Int argument of the route declared
            // in LamimiApp.
            Button(onClick = { navController.navigate("submit/${entry.id}") }) {
                Text("提交歌曲")
            }
        }
    }
}

/**
 * Lists a contest's songs, each with a play button and a like button. It drives the shared
 * MediaPlayer only through the three MutableState holders the screen passes in.
 */
@Composable
internal fun SongList(
    songs: List<CommunitySong>,
    isLoadingSongs: Boolean,
    likingSongId: Int?,
    onLikeSong: (CommunitySong) -> Unit,
    mediaPlayer: MediaPlayer,
    context: Context,
    entry: CommunityEntry,
    isSongPlayingState: MutableState<Boolean>,
    bufferingSongIdState: MutableState<Int?>,
    playingSongIdState: MutableState<Int?>
) {
    // A spinner shows only while nothing is listed yet; reloading keeps the songs already shown
    // visible.
    if (isLoadingSongs && songs.isEmpty()) {
        CircularProgressIndicator()
        return
    }
    if (songs.isEmpty()) {
        Text("暫無參賽歌曲", color = Color.Gray)
        return
    }

    // 播放／暫停：同一首歌切換暫停與繼續，另一首歌則重新準備播放
    fun playOrPause(song: CommunitySong) {
        // The cases are checked in order. Trace: tapping song 3 when idle prepares it, and another
        // tap while it buffers is ignored. Once it plays, a tap pauses it and the next tap resumes
        // it with start().
        when {
            bufferingSongIdState.value == song.id -> Unit
            playingSongIdState.value == song.id && isSongPlayingState.value -> {
                mediaPlayer.pause()
                isSongPlayingState.value = false
            }
            playingSongIdState.value == song.id -> {
                mediaPlayer.start()
                isSongPlayingState.value = true
            }
            else -> try {
                // reset puts the player back to idle from playing, paused or preparing, and idle
                // is the only state that accepts setDataSource. So tapping song 4 while song 3
                // buffers drops song 3.
                mediaPlayer.reset()
                isSongPlayingState.value = false
                playingSongIdState.value = song.id
                bufferingSongIdState.value = song.id
                mediaPlayer.setDataSource(ImageUtils.resolveRemotePath(song.fileUrl))
                // Listeners are set again for each song and write to the shared states, so the
                // prepared callback clears buffering and marks the song as playing.
                mediaPlayer.setOnPreparedListener {
                    it.start()
                    bufferingSongIdState.value = null
                    isSongPlayingState.value = true
                }
                // 播放完畢（或出錯）後回到未播放狀態
                mediaPlayer.setOnCompletionListener {
                    // With playingSongId cleared, the next tap on a finished song prepares it
                    // again instead of calling start().
                    bufferingSongIdState.value = null
                    playingSongIdState.value = null
                    isSongPlayingState.value = false
                }
                mediaPlayer.prepareAsync()
            } catch (e: Exception) {
                // Reached when setDataSource or prepareAsync throws; isSongPlaying is already
                // false from the step above.
                Log.e("SongList", "播放失敗: ${e.message}", e)
                bufferingSongIdState.value = null
                playingSongIdState.value = null
                Toast.makeText(context, "播放失敗", Toast.LENGTH_SHORT).show()
            }
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        songs.forEach { song ->
            Card(modifier = Modifier.fillMaxWidth()) {
                Row(modifier = Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = { playOrPause(song) }) {
                        if (bufferingSongIdState.value == song.id) {
                            CircularProgressIndicator(modifier = Modifier.size(24.dp))
                        } else {
                            // Only the current song, while sounding, shows as playing; a paused
                            // current song shows the play state.
                            PlayPauseIcon(isPlaying = playingSongIdState.value == song.id && isSongPlayingState.value)
                        }
                    }
                    Column(modifier = Modifier.weight(1f)) {
                        Text(song.songTitle, fontWeight = FontWeight.Bold)
                        Text("${song.userNickname ?: ""} · ${song.likeCount} 讚", color = Color.Gray)
                    }
                    // Liking needs an active contest, canLike from the server and no like pending
                    // on any song, so this list sends one like at a time.
                    IconButton(
                        onClick = { onLikeSong(song) },
                        enabled = entry.isActive && song.canLike && likingSongId == null
                    ) {
                        // The song whose like is pending shows a spinner; otherwise the heart is
                        // filled when isLiked is true.
                        if (likingSongId == song.id) {
                            CircularProgressIndicator(modifier = Modifier.size(24.dp))
                        } else {
                            Icon(
                                imageVector = if (song.isLiked) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                                contentDescription = "點讚"
                            )
                        }
                    }
                }
            }
        }
    }
}
