/*
 * Pairs a phone number string with a label.
 */
package com.symenex.app.data

data class PhoneNumber(val number: String, val label: String)
