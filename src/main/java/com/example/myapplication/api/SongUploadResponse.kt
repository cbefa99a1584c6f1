/*
 * Gson maps the snake_case JSON keys song_id and file_url onto these nullable camelCase
 * properties.
 */
package com.example.myapplication.api

import com.google.gson.annotations.SerializedName

data class SongUploadResponse(
    @SerializedName("song_id") val songId: Int? = null,
    @SerializedName("file_url") val fileUrl: String? = null
)
