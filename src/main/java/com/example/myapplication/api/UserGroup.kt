/*
 * Gson model of a user group with an ID, a name and a nullable description.
 */
package com.example.myapplication.api

import com.google.gson.annotations.SerializedName

data class UserGroup(
    @SerializedName("id")
    val id: Int,

    @SerializedName("name")
    val name: String,

    @SerializedName("description")
    val description: String?
)
