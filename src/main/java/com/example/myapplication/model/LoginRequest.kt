/*
 * Login request body: an email and a password, both required.
 */
package com.example.myapplication.model

data class LoginRequest(
    val email: String,
    val password: String
)
