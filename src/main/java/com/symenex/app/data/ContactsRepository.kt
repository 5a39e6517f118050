/*
 * Builds Contact values by joining two provider queries in memory. Every phone row is read first
 * and grouped by contact id, then each contact row picks up its group. The full list and the
 * starred list share this path and differ only in the selection passed to the contacts query; the
 * phone query is never filtered.
 */
package com.symenex.app.data

import android.content.Context
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.Contacts

/** Reads contacts and their phone numbers from the device's contacts provider. */
object ContactsRepository {

    /** Every contact, sorted by name. */
    fun loadContacts(context: Context): List<Contact> = query(context, null, null)

    /**
     * STARRED holds 1 or 0, so this keeps starred contacts only, still sorted by name.
     */
    fun starredContacts(context: Context): List<Contact> =
        query(context, "${Contacts.STARRED} = ?", arrayOf("1"))

    private fun query(context: Context, selection: String?, args: Array<String>?): List<Contact> {
        val resolver = context.contentResolver
        // Numbers grouped by contact id, in the provider's order, so the first one stays first.
        val numbers = mutableMapOf<Long, MutableList<PhoneNumber>>()
        resolver.query(
            Phone.CONTENT_URI,
            arrayOf(Phone.CONTACT_ID, Phone.NUMBER, Phone.TYPE, Phone.LABEL),
            null, null, null,
        )?.use { c ->
            while (c.moveToNext()) {
                // getTypeLabel turns the numeric type into its localized label, for example
                // TYPE_MOBILE into Mobile, and uses the LABEL column when the type is custom.
                val label = Phone.getTypeLabel(context.resources, c.getInt(2), c.getString(3))
                numbers.getOrPut(c.getLong(0)) { mutableListOf() }
                    .add(PhoneNumber(c.getString(1) ?: "", label.toString()))
            }
        }
        val contacts = mutableListOf<Contact>()
        resolver.query(
            Contacts.CONTENT_URI,
            arrayOf(Contacts._ID, Contacts.LOOKUP_KEY, Contacts.DISPLAY_NAME, Contacts.PHOTO_URI),
            selection, args, "${Contacts.DISPLAY_NAME} COLLATE NOCASE",
        )?.use { c ->
            while (c.moveToNext()) {
                val id = c.getLong(0)
                // A contact without phone rows gets an empty list. A null key or name becomes an
                // empty string; a null photo URI stays null.
                contacts += Contact(id, c.getString(1) ?: "", c.getString(2) ?: "", numbers[id].orEmpty(), c.getString(3))
            }
        }
        return contacts
    }
}
