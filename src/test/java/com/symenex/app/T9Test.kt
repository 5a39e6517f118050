/*
 * Checks T9.rank's results directly on contacts built in memory, with no providers or UI.
 */
package com.symenex.app

import com.symenex.app.data.Contact
import com.symenex.app.data.PhoneNumber
import com.symenex.app.data.T9
import org.junit.Assert.assertEquals
import org.junit.Test

class T9Test {
    /**
     * Every contact shares id 1 and the key "key"; rank reads only the name and the numbers.
     */
    private fun contact(name: String, vararg numbers: String) =
        Contact(1, "key", name, numbers.map { PhoneNumber(it, "Mobile") }, null)

    @Test fun ranksFirstWordThenLaterWordThenNumber() {
        // The double space is absorbed by the whitespace split, so the words are still ada and
        // Lovelace.
        val ada = contact("ada  Lovelace", "+44 (20) 7946-0018")
        assertEquals(0, T9.rank("232", ada))          // ADA, lower case spells alike
        assertEquals(1, T9.rank("568", ada))          // LOVelace
        assertEquals(2, T9.rank("+4420", ada))        // the number's digits and its leading +
        assertEquals(2, T9.rank("79460", ada))
        assertEquals(null, T9.rank("233", ada))       // ADE: no word, no number
        assertEquals(null, T9.rank("2", contact("   ")))  // a blank name matches no word
        // LOU starts with 5, and the number contains 5 as well; the first-word check runs first,
        // so it returns 0.
        assertEquals(0, T9.rank("5", contact("Lou Lee", "555")))  // the best rank wins
    }
}
