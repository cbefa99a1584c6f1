package com.example.myapplication.model

import com.google.gson.annotations.SerializedName

/**
 * A member's course package; packageType "course" packages list the courses they cover as items.
 */
data class UserPackage(
    @SerializedName("package_type") val packageType: String,
    @SerializedName("package_number_id") val packageNumberId: String?,
    @SerializedName("items") val items: List<PackageItem>
)
