// Stand-in for the device's contacts and call-log providers, which the host owns and Robolectric lacks.
// Register it with Robolectric.setupContentProvider for "com.android.contacts" and "call_log"; it holds
// no rows of its own: callers insert theirs through the ContentResolver.
package com.symenex.app.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.net.Uri

/** Keeps one in-memory SQLite table per path (contacts, data/phones, calls), with the providers' column names. */
class DeviceProvider : ContentProvider() {

    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, lookup TEXT, display_name TEXT, photo_uri TEXT, starred INTEGER DEFAULT 0)")
        db.execSQL("CREATE TABLE data_phones (_id INTEGER PRIMARY KEY, contact_id INTEGER, data1 TEXT, data2 INTEGER, data3 TEXT)")
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, name TEXT, type INTEGER, date INTEGER)")
        return true
    }

    private fun table(uri: Uri) = uri.pathSegments.joinToString("_")

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?) =
        db.query(table(uri), projection, selection, args, null, null, sortOrder)

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(uri, db.insertOrThrow(table(uri), null, values))

    override fun getType(uri: Uri): String? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    /**
     * Deletes nothing and returns 0, and update likewise changes nothing, whereas the device's
     * contacts and call-log providers change or remove the matching rows.
     */
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
}
