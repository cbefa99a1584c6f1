package com.example.myapplication.api

/**
 * These property names are the JSON keys, so renaming a field changes the request body.
 */
data class UpdateProfileRequest(
    val user_id: String, // 用户ID，必需
    val cname: String,   // 中文名
    val ename: String,   // 英文名
    val nickname: String, // 昵称
    val gender: String,   // 性别
    val phone: String,    // 电话
    val whatsapp: String, // WhatsApp 联系方式
    val instagram: String // Instagram
)
