/*
 * Wraps a registration reply: a non-null status, a nullable message and a nullable RegisterData
 * payload.
 */
package com.example.myapplication.api

data class RegisterResponse(
    val status: String,
    val message: String?,
    val data: RegisterData?
)
