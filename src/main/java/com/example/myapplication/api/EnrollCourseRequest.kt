package com.example.myapplication.api

/**
 * Property names are the serialized keys. time_slot_id defaults to null, so callers can leave it
 * out.
 */
data class EnrollCourseRequest(
    val user_id: String,
    val course_id: Int,
    val time_slot_id: Int? = null
)
