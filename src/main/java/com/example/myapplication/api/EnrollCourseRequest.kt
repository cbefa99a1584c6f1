package com.example.myapplication.api

/**
 * Property names are the serialized keys. Every field after course_id defaults to null, so callers
 * can leave it out.
 */
data class EnrollCourseRequest(
    val user_id: String,
    val course_id: Int,
    val time_slot_id: Int? = null,
    val course_id_integer: Int? = null,
    val payment_method: String? = null,
    val package_number_id: String? = null,
    val coupon_code: String? = null
)
