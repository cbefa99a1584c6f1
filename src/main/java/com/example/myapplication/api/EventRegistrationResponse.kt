package com.example.myapplication.api

/**
 * register_event.php reports its outcome with the error flag rather than a status string.
 */
data class EventRegistrationResponse(
    val error: Boolean,
    val message: String?
)
