package com.example.myapplication.ui.gifts

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// PLACEHOLDER: replaced by the real screen
@Composable
fun GiftsScreen(isSelected: Boolean) {
    Text("TODO")
}
