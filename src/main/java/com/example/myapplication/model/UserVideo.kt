/*
 * A user's video: id, title and a status that may be null.
 */
package com.example.myapplication.model

import com.google.gson.annotations.SerializedName

data class UserVideo(
    @SerializedName("id") val id: Int,
    @SerializedName("title") val title: String,
    @SerializedName("status") val status: String?
)
