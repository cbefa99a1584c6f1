/*
 * Submits a song for a community entry: Gson writes each camelCase property under its snake_case
 * key, and all four fields are non-null with no defaults.
 */
package com.example.myapplication.api

import com.google.gson.annotations.SerializedName

data class SubmitCommunitySongRequest(
    @SerializedName("user_id") val userId: String,
    @SerializedName("entry_id") val entryId: Int,
    @SerializedName("song_title") val songTitle: String,
    @SerializedName("file_path") val filePath: String
)
