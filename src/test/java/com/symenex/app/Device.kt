/*
 * Prepares the device state for a test run. setUp registers one fresh DeviceProvider per
 * authority, so contacts and calls live in separate databases, and it wipes the app's DataStore.
 * The other functions insert rows through the ContentResolver or save favorites through
 * FavoritesStore, so setUp must come first. All of it runs synchronously, using runBlocking for
 * DataStore, so the data is in place before the activity launches.
 */
package com.symenex.app

import android.Manifest
import android.content.ContentUris
import android.content.ContentValues
import android.provider.CallLog
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.Contacts
import androidx.datastore.preferences.core.edit
import com.symenex.app.data.Favorite
import com.symenex.app.data.FavoritesStore
import com.symenex.app.data.dataStore
import com.symenex.app.stubs.DeviceProvider
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Sets up the device for a run: the stubs/ providers, the permissions, and rows put in as a phone would hold them. */
object Device {
    /**
     * A getter, so each use reads the current test's application instead of one kept from an
     * earlier test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** Registers empty providers and clears the stored favorites; [grant] gives the app its permissions. */
    fun setUp(grant: Boolean = true) {
        Robolectric.setupContentProvider(DeviceProvider::class.java, ContactsContract.AUTHORITY)
        Robolectric.setupContentProvider(DeviceProvider::class.java, CallLog.AUTHORITY)
        // With grant false nothing is granted, and all three permissions are left for the activity
        // to request.
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG, Manifest.permission.CALL_PHONE)
        runBlocking { app.dataStore.edit { it.clear() } }
    }

    /** Adds a contact; the first number is Mobile, any later one Work. */
    private fun contact(name: String, starred: Boolean, vararg numbers: String) {
        val uri = app.contentResolver.insert(Contacts.CONTENT_URI, ContentValues().apply {
            // The lookup key is built from the name, for example key-Ada Lovelace, so tests can
            // build a matching Favorite.
            put(Contacts.DISPLAY_NAME, name); put(Contacts.LOOKUP_KEY, "key-$name"); put(Contacts.STARRED, if (starred) 1 else 0)
        })!!
        // The insert returns the row's URI with its id appended. On a fresh provider, ids run 1,
        // 2, 3 and 4 in insertion order, giving Ada 1, Bob 2, Carl 3 and Alan 4.
        val id = ContentUris.parseId(uri)
        numbers.forEachIndexed { i, number ->
            app.contentResolver.insert(Phone.CONTENT_URI, ContentValues().apply {
                put(Phone.CONTACT_ID, id); put(Phone.NUMBER, number); put(Phone.TYPE, if (i == 0) Phone.TYPE_MOBILE else Phone.TYPE_WORK)
            })
        }
    }

    fun call(number: String, name: String?, type: Int, minutesAgo: Long) {
        app.contentResolver.insert(CallLog.Calls.CONTENT_URI, ContentValues().apply {
            put(CallLog.Calls.NUMBER, number); put(CallLog.Calls.CACHED_NAME, name); put(CallLog.Calls.TYPE, type)
            // DATE is in milliseconds, so a minutesAgo of 60 puts the call 3,600,000 ms before
            // now.
            put(CallLog.Calls.DATE, System.currentTimeMillis() - minutesAgo * 60_000)
        })
    }

    /** Starred with a number, two numbers, starred without a number, starred with a number. */
    fun contacts() {
        contact("Ada Lovelace", true, "+1 555 0100")
        contact("Bob Ross", false, "555 0200", "555 0201")
        contact("Carl Sagan", true)
        contact("Alan Turing", true, "555 0300")
    }

    /**
     * With no favorites it still saves an empty list. Unless promptDone is false, it also marks
     * the starred-contacts prompt as done, so tests start past it.
     */
    fun favorites(vararg favorites: Favorite, promptDone: Boolean = true) = runBlocking {
        FavoritesStore(app).save(favorites.toList())
        if (promptDone) FavoritesStore(app).markStarredPromptDone()
    }
}
