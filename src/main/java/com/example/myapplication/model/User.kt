/*
 * A member profile that Gson maps from the SerializedName keys, with nested badges and avatar
 * borders. Gender has no field of its own and is worked out from genderValue on every read.
 */
package com.example.myapplication.model

import com.google.gson.annotations.SerializedName

/**
 * 会员资料。gender 由服务器的文字转换而来，文字不是 Gender 的值时读取会抛出异常。
 */
data class User(
    @SerializedName("id") val id: String,
    @SerializedName("email") val email: String,
    @SerializedName("cname") val cname: String,
    @SerializedName("ename") val ename: String,
    @SerializedName("nickname") val nickname: String?,
    @SerializedName("avatar") val avatar: String?,
    @SerializedName("expiry_date") val expiryDate: String?,
    @SerializedName("wallet_balance") val walletBalance: Double,
    @SerializedName("points") val points: Int,
    @SerializedName("badges") val badges: List<Badge>?,
    @SerializedName("selected_border") val selectedBorder: AvatarBorder?,
    @SerializedName("member_border") val memberBorder: AvatarBorder?,
    @SerializedName("gender") val genderValue: String?,
    @SerializedName("phone") val phone: String?,
    @SerializedName("whatsapp") val whatsapp: String?,
    @SerializedName("instagram") val instagram: String?
) {
    /**
     * The match is exact and case-sensitive: "female" gives FEMALE, while "Female" or null matches
     * nothing.
     */
    val gender: Gender
        get() = Gender.entries.first { it.value == genderValue }
}
