/*
 * A badge with an id and an optional name, image and displayOrder, keyed as each SerializedName
 * states.
 */
package com.example.myapplication.model

import com.google.gson.annotations.SerializedName

data class Badge(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String?,
    @SerializedName("image") val image: String?,
    @SerializedName("display_order") val displayOrder: Int?
)
