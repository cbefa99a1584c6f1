package com.example.myapplication.ui.community

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

// PLACEHOLDER: replaced by the real screen
@Composable
fun SubmitSongScreen(navController: NavController, entryId: Int) {
    Text("TODO")
}
