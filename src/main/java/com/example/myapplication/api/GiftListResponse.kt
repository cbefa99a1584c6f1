/*
 * Gift list read from the "gifts" key; it is null when the key is absent.
 */
package com.example.myapplication.api

import com.example.myapplication.model.Gift

data class GiftListResponse(
    val gifts: List<Gift>?
)
