package com.example.myapplication.api

/**
 * Property names are the JSON keys.
 */
data class FileInfo(
    val file_name: String?,
    val file_size: Long?
)
