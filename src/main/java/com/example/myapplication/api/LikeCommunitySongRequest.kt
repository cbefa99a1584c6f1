package com.example.myapplication.api

/**
 * Property names are the serialized keys.
 */
data class LikeCommunitySongRequest(
    val user_id: String,
    val song_id: Int,
    val entry_id: Int
)
