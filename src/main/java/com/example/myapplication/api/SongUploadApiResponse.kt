/*
 * Wraps an upload reply whose fields are all nullable and default to null, nesting
 * SongUploadResponse as data.
 */
package com.example.myapplication.api

data class SongUploadApiResponse(
    val status: String? = null,
    val message: String? = null,
    val data: SongUploadResponse? = null
)
