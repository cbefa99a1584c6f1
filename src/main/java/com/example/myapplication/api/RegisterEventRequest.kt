/*
 * Carries a user's event registration and price; the time slot is optional and defaults to null.
 */
package com.example.myapplication.api

data class RegisterEventRequest(
    val user_id: String,
    val event_id: Int,
    val time_slot_id: Int? = null,
    val price: Double
)
