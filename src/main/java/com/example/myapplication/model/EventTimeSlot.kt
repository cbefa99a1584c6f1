/*
 * One event time slot: start and end times as strings, a status and the capacity still open.
 */
package com.example.myapplication.model

import com.google.gson.annotations.SerializedName

data class EventTimeSlot(
    @SerializedName("id") val id: Int,
    @SerializedName("start_time") val startTime: String,
    @SerializedName("end_time") val endTime: String,
    @SerializedName("status") val status: String,
    @SerializedName("available_capacity") val availableCapacity: Int
)
