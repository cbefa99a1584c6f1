package com.example.myapplication.api

/**
 * Property names are the JSON keys.
 */
data class RegisterData(
    val user_id: String,
    val email: String?
)
