package com.example.myapplication.api

/**
 * Response returned by the avatar upload endpoint.
 */
data class AvatarUploadResponse(
    val status: String,
    val message: String?,
    val data: AvatarUploadData?
)
