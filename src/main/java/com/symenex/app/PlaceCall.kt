/*
 * Starts a phone call from any Context, choosing at call time between calling directly and
 * prefilling the dialer.
 */
package com.symenex.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

/** Calls [number] straight away, or opens the dialer with it when CALL_PHONE is not granted. */
fun placeCall(context: Context, number: String) {
    val granted = context.checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED
    val intent = Intent(if (granted) Intent.ACTION_CALL else Intent.ACTION_DIAL, Uri.fromParts("tel", number, null))
    // NEW_TASK lets a context that is not an activity start the call screen.
    context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
