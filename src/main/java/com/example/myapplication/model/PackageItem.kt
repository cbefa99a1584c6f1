/*
 * One item in a user package: its type, name and status, all non-null strings.
 */
package com.example.myapplication.model

import com.google.gson.annotations.SerializedName

data class PackageItem(
    @SerializedName("item_type") val itemType: String,
    @SerializedName("item_name") val itemName: String,
    @SerializedName("status") val status: String
)
