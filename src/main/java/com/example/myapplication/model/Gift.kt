/*
 * A gift with the points it requires, its quantity and a status, read from the SerializedName
 * keys.
 */
package com.example.myapplication.model

import com.google.gson.annotations.SerializedName

data class Gift(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String,
    @SerializedName("points_required") val pointsRequired: Int,
    @SerializedName("quantity") val quantity: Int,
    @SerializedName("status") val status: String
)
