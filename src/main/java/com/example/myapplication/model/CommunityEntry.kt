package com.example.myapplication.model

import com.google.gson.annotations.SerializedName

/**
 * A song contest; only an active one takes new songs and likes.
 */
data class CommunityEntry(
    @SerializedName("id") val id: Int,
    @SerializedName("title") val title: String,
    @SerializedName("description") val description: String?,
    @SerializedName("start_date") val startDate: String?,
    @SerializedName("end_date") val endDate: String?,
    @SerializedName("is_active") val isActive: Boolean
)
