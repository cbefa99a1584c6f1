/*
 * One ranking row: user id, optional nickname and that user's total likes.
 */
package com.example.myapplication.model

import com.google.gson.annotations.SerializedName

data class YearlyRankingUser(
    @SerializedName("user_id") val userId: String,
    @SerializedName("nickname") val nickname: String?,
    @SerializedName("total_likes") val totalLikes: Int
)
