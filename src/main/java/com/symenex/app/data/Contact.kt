package com.symenex.app.data

/**
 * A device contact; numbers may be empty, and photoUri is null without a photo.
 */
data class Contact(
    val id: Long,
    val lookupKey: String,
    val name: String,
    val numbers: List<PhoneNumber>,
    val photoUri: String?
)
