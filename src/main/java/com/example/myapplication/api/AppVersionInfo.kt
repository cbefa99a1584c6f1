package com.example.myapplication.api

import com.google.gson.annotations.SerializedName

/**
 * Data class for app version check response
 */
data class AppVersionInfo(
    @SerializedName("latest_version")
    val latestVersion: String,

    @SerializedName("minimum_version")
    val minimumVersion: String? = null,

    @SerializedName("force_update")
    val forceUpdate: Boolean = false,

    @SerializedName("update_message")
    val updateMessage: String? = null,

    @SerializedName("play_store_url")
    val playStoreUrl: String? = null
)
