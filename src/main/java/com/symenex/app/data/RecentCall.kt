/*
 * One recent call record, where only cachedName may be null.
 */
package com.symenex.app.data

data class RecentCall(
    val id: Long,
    val number: String,
    val cachedName: String?,
    val type: Int,
    val dateMillis: Long
)
