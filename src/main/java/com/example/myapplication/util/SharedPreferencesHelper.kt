/*
 * Stores and reads the signed-in user in the private "user_prefs" file. saveUser writes every
 * field in one editor, and getUser returns the file's whole map.
 */
package com.example.myapplication.util

import android.content.Context

/**
 * 登录用户的本地保存。所有值都以字符串保存，读取时以 as? String 取出。
 */
object SharedPreferencesHelper {
    private const val PREFS_NAME = "user_prefs"

    fun saveUser(
        context: Context,
        userId: String,
        userEmail: String,
        avatar: String?,
        cname: String,
        ename: String,
        nickname: String?,
        points: Int,
        walletBalance: Double,
        expiryDate: String?
    ) {
        // apply() writes to disk in the background but updates the in-memory values at once, so a
        // getUser right after sign-in already sees them; putString with null removes that key, so
        // a missing avatar, nickname or expiry date reads back as absent.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString("userId", userId)
            .putString("userEmail", userEmail)
            .putString("userAvatar", avatar)
            .putString("userCname", cname)
            .putString("userEname", ename)
            .putString("userNickname", nickname)
            .putString("userPoints", points.toString())
            .putString("userWalletBalance", walletBalance.toString())
            .putString("userExpiryDate", expiryDate)
            .apply()
    }

    /**
     * Keys match the names written in saveUser; points and balance come back as strings that
     * callers must parse.
     */
    fun getUser(context: Context): Map<String, Any?> =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).all
}
