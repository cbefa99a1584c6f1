/*
 * Envelope for an enrollment reply: a status string, an optional message, and data that may be
 * null.
 */
package com.example.myapplication.api

data class CourseEnrollmentResponse(
    val status: String,
    val message: String?,
    val data: CourseEnrollmentData?
)
