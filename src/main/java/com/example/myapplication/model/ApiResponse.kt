package com.example.myapplication.model

/**
 * The envelope most endpoints answer with: a status ("success" or "error"), an optional message
 * and the payload.
 */
data class ApiResponse<T>(
    val status: String?,
    val message: String?,
    val data: T?
)
