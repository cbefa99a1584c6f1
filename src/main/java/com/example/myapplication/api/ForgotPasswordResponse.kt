package com.example.myapplication.api

/**
 * Property names are the JSON keys. All three may be absent.
 */
data class ForgotPasswordResponse(
    val email: String?,
    val reset_token: String?,
    val expires_at: String?
)
