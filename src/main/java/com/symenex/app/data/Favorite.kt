/*
 * Stores one contact as a serializable record; photoUri may be omitted.
 */
package com.symenex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Favorite(
    val contactId: Long,
    val lookupKey: String,
    val name: String,
    val number: String,
    val photoUri: String? = null
)
