/*
 * An instructor's id and name, plus an ename that may be null.
 */
package com.example.myapplication.model

import com.google.gson.annotations.SerializedName

data class Instructor(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String,
    @SerializedName("ename") val ename: String?
)
