package com.example.myapplication.model

import com.google.gson.annotations.SerializedName

/**
 * id is the row id that enrolment sends as course_id; courseId is the course's own number.
 */
data class Course(
    @SerializedName("id") val id: Int,
    @SerializedName("course_id") val courseId: Int?,
    @SerializedName("name") val name: String,
    @SerializedName("description") val description: String?,
    @SerializedName("image") val image: String?,
    @SerializedName("instructor_id") val instructorId: Int?,
    @SerializedName("course_time") val courseTime: String?,
    @SerializedName("location") val location: String?,
    @SerializedName("regular_price") val regularPrice: Double,
    @SerializedName("member_price") val memberPrice: Double,
    @SerializedName("status") val status: String,
    @SerializedName("show_in_frontend") val showInFrontend: Int,
    @SerializedName("time_slots") val timeSlots: List<CourseTimeSlot>?
)
