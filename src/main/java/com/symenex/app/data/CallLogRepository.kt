/*
 * Turns the system call log into RecentCall values with a single query sorted by date; a null
 * cursor gives an empty list.
 */
package com.symenex.app.data

import android.content.Context
import android.provider.CallLog.Calls

/** Reads the device's call log. */
object CallLogRepository {

    /** Every call, newest first. */
    fun loadRecents(context: Context): List<RecentCall> {
        val calls = mutableListOf<RecentCall>()
        context.contentResolver.query(
            Calls.CONTENT_URI,
            arrayOf(Calls._ID, Calls.NUMBER, Calls.CACHED_NAME, Calls.TYPE, Calls.DATE),
            null, null, "${Calls.DATE} DESC",
        )?.use { c ->
            while (c.moveToNext()) {
                // Columns are read by their position in the projection. A null number becomes an
                // empty string, while a null cached name stays null.
                calls += RecentCall(c.getLong(0), c.getString(1) ?: "", c.getString(2), c.getInt(3), c.getLong(4))
            }
        }
        return calls
    }
}
