/*
 * An avatar border with its id and an optional name and image.
 */
package com.example.myapplication.model

import com.google.gson.annotations.SerializedName

data class AvatarBorder(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String?,
    @SerializedName("image") val image: String?
)
