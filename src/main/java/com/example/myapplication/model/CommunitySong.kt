/*
 * One contest song as listed for the current user: SongList fills the heart from isLiked, enables
 * liking by canLike and plays the path resolved from fileUrl.
 */
package com.example.myapplication.model

import com.google.gson.annotations.SerializedName

data class CommunitySong(
    @SerializedName("id") val id: Int,
    @SerializedName("entry_id") val entryId: Int?,
    @SerializedName("song_title") val songTitle: String,
    @SerializedName("user_nickname") val userNickname: String?,
    @SerializedName("file_url") val fileUrl: String?,
    @SerializedName("like_count") val likeCount: Int,
    @SerializedName("is_liked") val isLiked: Boolean,
    @SerializedName("can_like") val canLike: Boolean
)
