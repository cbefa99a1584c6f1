/*
 * Holds a reply where status, message and action may all be null; action defaults to null.
 */
package com.example.myapplication.api

data class SimpleStatusResponse(
    val status: String?,
    val message: String?,
    val action: String? = null
)
