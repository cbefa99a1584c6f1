package com.example.myapplication.api

// Register
data class RegisterRequest(
    val ename: String,
    val cname: String,
    val nickname: String = "",
    val email: String,
    val gender: String = "male",
    val phone: String = "",
    val whatsapp: String = "",
    val instagram: String = "",
    val password: String
)
