/*
 * Profile-update reply with a status string, an optional message and a nullable wrapped user.
 */
package com.example.myapplication.api

data class UpdateProfileResponse(
        val status: String,
        val message: String?,        // 可选的消息
        val data: UpdateProfileData? // 更新后的用户信息数据，可为 null
)
