/*
 * An event listing with regular and member prices, remaining capacity, a status string and
 * showInFrontend kept as an Int. Its optional time slots each carry their own times, status and
 * capacity. Gson fills every field from the key in its SerializedName.
 */
package com.example.myapplication.model

import com.google.gson.annotations.SerializedName

data class Event(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String,
    @SerializedName("description") val description: String?,
    @SerializedName("image") val image: String?,
    @SerializedName("event_date") val eventDate: String?,
    @SerializedName("location") val location: String?,
    @SerializedName("remarks") val remarks: String?,
    @SerializedName("regular_price") val regularPrice: Double,
    @SerializedName("member_price") val memberPrice: Double,
    @SerializedName("available_capacity") val availableCapacity: Int,
    @SerializedName("status") val status: String,
    @SerializedName("show_in_frontend") val showInFrontend: Int,
    @SerializedName("time_slots") val timeSlots: List<EventTimeSlot>?
)
