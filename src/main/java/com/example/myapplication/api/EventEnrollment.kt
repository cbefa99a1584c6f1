/*
 * One event enrolment as Gson maps it from the SerializedName keys; event name, time slot, status
 * and creation time may be null.
 */
package com.example.myapplication.api

import com.google.gson.annotations.SerializedName

data class EventEnrollment(
    @SerializedName("id") val id: Int,
    @SerializedName("event_id") val eventId: Int,
    @SerializedName("event_name") val eventName: String?,
    @SerializedName("time_slot_id") val timeSlotId: Int?,
    @SerializedName("price") val price: Double,
    @SerializedName("status") val status: String?,
    @SerializedName("created_at") val createdAt: String?
)
