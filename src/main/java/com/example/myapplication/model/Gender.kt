package com.example.myapplication.model

/**
 * value is the text the API stores and expects.
 */
enum class Gender(val value: String) {
    MALE("male"),
    FEMALE("female"),
    OTHER("other")
}
