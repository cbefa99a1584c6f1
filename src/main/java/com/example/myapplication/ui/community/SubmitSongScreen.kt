/*
 * Collects a song title and an audio file chosen through the system content picker. It then
 * uploads them via UserRepository.uploadCommunitySong for the contest id from the submit/{entryId}
 * route. The upload runs in the composition's coroutine scope, and its Result decides the outcome:
 * success shows the returned message and pops back, while failure keeps the screen open with the
 * error shown above the button. isUploading blocks a second submit while one is running.
 */
package com.example.myapplication.ui.community

import android.net.Uri
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.example.myapplication.repository.UserRepository
import com.example.myapplication.util.SharedPreferencesHelper
import kotlinx.coroutines.launch

/**
 * 提交參賽歌曲：選擇音訊檔案、輸入歌曲名稱後上載；成功後返回交流中心
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SubmitSongScreen(navController: NavController, entryId: Int) {
    val context = LocalContext.current
    // Created once per composition, not on every recomposition.
    val repository = remember { UserRepository() }
    val coroutineScope = rememberCoroutineScope()
    var songTitle by remember { mutableStateOf("") }
    var fileUri by remember { mutableStateOf<Uri?>(null) }
    var isUploading by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // A cancelled pick delivers null and keeps any file chosen before.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) fileUri = uri
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("提交歌曲") },
                navigationIcon = { NavigationButton(onDismiss = { navController.popBackStack() }) }
            )
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            OutlinedTextField(
                value = songTitle,
                onValueChange = { songTitle = it },
                label = { Text("歌曲名稱") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            // The picker offers only audio MIME types.
            OutlinedButton(onClick = { launcher.launch("audio/*") }, modifier = Modifier.fillMaxWidth()) {
                Text(fileUri?.let { "已選擇：${it.lastPathSegment}" } ?: "選擇音訊檔案")
            }
            errorMessage?.let { Text(it, color = Color.Red) }
            // The button is enabled only when no upload is running, the title is not blank and a
            // file is chosen. userId is read at click time and becomes "" if none is stored.
            Button(
                onClick = {
                    val uri = fileUri ?: return@Button
                    val userId = SharedPreferencesHelper.getUser(context)["userId"] as? String ?: ""
                    isUploading = true
                    errorMessage = null
                    coroutineScope.launch {
                        // The title is trimmed first, so "  My song " is sent as "My song".
                        repository.uploadCommunitySong(context.contentResolver, uri, userId, entryId, songTitle.trim())
                            .onSuccess { message ->
                                Log.d("SubmitSongScreen", "上載成功: $message")
                                // The success value is the text shown to the user before leaving.
                                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                                navController.popBackStack()
                            }
                            .onFailure { errorMessage = it.message ?: "上載失敗" }
                        // Runs after either outcome, so a failure re-enables the button for
                        // another try.
                        isUploading = false
                    }
                },
                enabled = !isUploading && songTitle.isNotBlank() && fileUri != null,
                modifier = Modifier.fillMaxWidth()
            ) {
                // The spinner replaces the label for the whole upload.
                if (isUploading) CircularProgressIndicator(modifier = Modifier.size(20.dp)) else Text("提交")
            }
        }
    }
}
