package com.example.myapplication.ui.myvideos

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// PLACEHOLDER: replaced by the real screen
@Composable
fun MyVideosScreen() {
    Text("TODO")
}
