/*
 * Holds an avatar upload reply's data section: the avatar URL and optional file information.
 */
package com.example.myapplication.api

data class AvatarUploadData(
    val avatar_url: String,
    val file_info: FileInfo?
)
