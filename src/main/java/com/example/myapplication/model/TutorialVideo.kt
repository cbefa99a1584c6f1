package com.example.myapplication.model

import com.google.gson.annotations.SerializedName

/**
 * accessType is "public" or "specific"; a specific video lists the group ids that may see it.
 */
data class TutorialVideo(
    @SerializedName("id") val id: Int,
    @SerializedName("title") val title: String,
    @SerializedName("video_url") val videoUrl: String?,
    @SerializedName("status") val status: String?,
    @SerializedName("is_free") val isFree: Boolean,
    @SerializedName("access_type") val accessType: String?,
    @SerializedName("allowed_groups") val allowedGroups: List<Int>?
)
