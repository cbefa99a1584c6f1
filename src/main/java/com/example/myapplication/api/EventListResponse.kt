package com.example.myapplication.api

import com.example.myapplication.model.Event

/**
 * get_events.php answers with the list under "events", without the ApiResponse envelope.
 */
data class EventListResponse(
    val events: List<Event>?
)
