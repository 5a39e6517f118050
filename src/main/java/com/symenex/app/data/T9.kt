/*
 * Ranks a contact against a digit query. It spells each word of the name in keypad digits and
 * compares prefixes, then falls back to a substring search in the contact's numbers.
 */
package com.symenex.app.data

/** Matches keypad digits against contacts, spelling names on the phone keypad's letters. */
object T9 {

    /**
     * Inverted to a letter-to-digit map, for example 'S' to '7'. Only upper-case letters are keys,
     * so names are upper-cased before lookup.
     */
    private val keys = mapOf(
        '2' to "ABC", '3' to "DEF", '4' to "GHI", '5' to "JKL",
        '6' to "MNO", '7' to "PQRS", '8' to "TUV", '9' to "WXYZ",
    ).flatMap { (digit, letters) -> letters.map { it to digit } }.toMap()

    private val spaces = Regex("\\s+")

    /**
     * 0 when the first word of the name starts with [query] in keypad digits, 1 when a later word
     * does, 2 when one of the numbers contains it, null when none does.
     */
    fun rank(query: String, contact: Contact): Int? {
        val words = contact.name.trim().split(spaces).filter { it.isNotEmpty() }
            .map { word -> word.uppercase().map { keys[it] ?: it }.joinToString("") }
        return when {
            words.firstOrNull()?.startsWith(query) == true -> 0
            words.drop(1).any { it.startsWith(query) } -> 1
            contact.numbers.any { dialable(it.number).contains(query) } -> 2
            else -> null
        }
    }

    /** The number's digits, with its leading + kept. */
    private fun dialable(number: String): String {
        val digits = number.filter { it.isDigit() }
        // Leading blanks are skipped before the check, so "+44 (20) 7946-0018" gives
        // +442079460018, while "555 0200" gives 5550200.
        return if (number.trimStart().startsWith("+")) "+$digits" else digits
    }
}
