/*
 * Wraps the updated user, which may be null, inside a profile-update response.
 */
package com.example.myapplication.api

import com.example.myapplication.model.User

data class UpdateProfileData(
    val user: User?
)
