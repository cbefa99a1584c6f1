/*
 * Payload of an enrollment reply; without @SerializedName, property names must equal the JSON
 * keys.
 */
package com.example.myapplication.api

data class CourseEnrollmentData(
    val enrollment_id: Int,
    val course_id: Int,
    val user_id: String,
    val created_at: String,
    val payment_url: String? = null
)
