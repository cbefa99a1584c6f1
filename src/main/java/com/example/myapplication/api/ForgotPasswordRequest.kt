/*
 * Request body holding only the email a password reset is asked for.
 */
package com.example.myapplication.api

data class ForgotPasswordRequest(
    val email: String
)
