/*
 * Holds one course enrollment as Gson reads it from JSON. Each @SerializedName key maps a
 * snake_case field onto a camelCase property. Besides the enrollment's status, price and points,
 * it carries course and instructor details.
 */
package com.example.myapplication.api

import com.google.gson.annotations.SerializedName

/**
 * Gson fills fields by reflection, so a key absent from the JSON can leave even a non-null
 * property null at runtime.
 */
data class CourseEnrollment(
    @SerializedName("id") val id: Int,
    @SerializedName("course_id") val courseId: Int,
    @SerializedName("user_id") val userId: Int,
    @SerializedName("status") val status: String,
    @SerializedName("points_used") val pointsUsed: Int,
    @SerializedName("final_price") val finalPrice: Double,
    @SerializedName("payment_status") val paymentStatus: String,
    @SerializedName("created_at") val createdAt: String,
    @SerializedName("updated_at") val updatedAt: String,
    @SerializedName("rejection_reason") val rejectionReason: String?,
    @SerializedName("notes") val notes: String?,
    @SerializedName("course_name") val courseName: String,
    @SerializedName("course_time") val courseTime: String?,
    @SerializedName("course_type") val courseType: String?,
    @SerializedName("instructor_name") val instructorName: String?,
    @SerializedName("instructor_ename") val instructorEname: String?,
    @SerializedName("time_slot_start_time") val timeSlotStartTime: String?
)
