package com.example.myapplication.ui.tutorial

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// PLACEHOLDER: replaced by the real screen
@Composable
fun TutorialVideosScreen() {
    Text("TODO")
}
