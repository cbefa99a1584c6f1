/*
 * One time of a course, with its start time, status and remaining capacity.
 */
package com.example.myapplication.model

import com.google.gson.annotations.SerializedName

data class CourseTimeSlot(
    @SerializedName("id") val id: Int,
    @SerializedName("start_time") val startTime: String,
    @SerializedName("status") val status: String,
    @SerializedName("available_capacity") val availableCapacity: Int
)
