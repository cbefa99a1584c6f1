package com.example.myapplication.ui.home

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

// PLACEHOLDER: replaced by the real screen
@Composable
fun HomeScreen(navController: NavController) {
    Text("TODO")
}
