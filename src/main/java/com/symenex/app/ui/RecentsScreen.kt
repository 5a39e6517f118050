/*
 * Shows the view model's recent calls as a scrolling list and reloads them each time the screen
 * resumes. RecentsScreen collects vm.recents in a lifecycle-aware way and asks for a refresh on
 * resume. It jumps to the top whenever the list value changes, and shows either an empty-state
 * message or one RecentRow per call. Tapping a row passes that row's number to placeCall.
 * RecentRow turns the call type into an icon, a tint and a spoken description, then shows the name
 * or number and a relative time.
 */
package com.symenex.app.ui

import android.provider.CallLog
import android.text.format.DateUtils
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.symenex.app.AppViewModel
import com.symenex.app.R
import com.symenex.app.data.RecentCall
import com.symenex.app.placeCall

@Composable
fun RecentsScreen(vm: AppViewModel) {
    val recents by vm.recents.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val listState = rememberLazyListState()

    // Keyed on Unit, so the refresh runs on every resume and not only on first composition; the
    // pause callback is empty because nothing needs undoing.
    LifecycleResumeEffect(Unit) {
        vm.refreshRecents()
        onPauseOrDispose {}
    }

    // scroll to top when the list changes
    LaunchedEffect(recents) {
        // Restarts whenever recents becomes a different value; an empty list is skipped because no
        // LazyColumn is composed then.
        if (recents.isNotEmpty()) listState.scrollToItem(0)
    }

    if (recents.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("No recent calls", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // Returning here keeps the LazyColumn, and the scroll state it uses, out of composition
        // while there are no calls.
        return
    }

    LazyColumn(modifier = Modifier.fillMaxSize(), state = listState) {
        // Keying by id keeps each item's state with its call when rows shift; the click lambda is
        // remembered per context and call, so it keeps the same identity until either changes.
        items(recents, key = { it.id }) { call ->
            val onClick = remember(context, call) { { placeCall(context, call.number) } }
            RecentRow(call, onClick)
        }
    }
}

@Composable
private fun RecentRow(call: RecentCall, onClick: () -> Unit) {
    // Both missed and rejected calls count as missed for the red, semibold name styling.
    val missed = call.type == CallLog.Calls.MISSED_TYPE || call.type == CallLog.Calls.REJECTED_TYPE
    // Any type other than incoming, outgoing or voicemail falls to the missed icon, so a
    // REJECTED_TYPE call also shows the "Missed" description.
    val (iconRes, iconTint, typeDesc) = when (call.type) {
        CallLog.Calls.INCOMING_TYPE -> Triple(R.drawable.ic_call_received, Color(0xFF64B5F6), "Incoming")
        CallLog.Calls.OUTGOING_TYPE -> Triple(R.drawable.ic_call_made, Color(0xFF81C784), "Outgoing")
        CallLog.Calls.VOICEMAIL_TYPE -> Triple(R.drawable.ic_voicemail, Color(0xFFBA68C8), "Voicemail")
        else -> Triple(R.drawable.ic_call_missed, Color(0xFFE57373), "Missed")
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            painterResource(iconRes),
            contentDescription = typeDesc,
            modifier = Modifier.size(22.dp),
            tint = iconTint,
        )
        Column(
            modifier = Modifier.weight(1f).padding(start = 16.dp),
            verticalArrangement = Arrangement.Center,
        ) {
            // Shows the cached name when there is one, otherwise the raw number.
            Text(
                text = call.cachedName ?: call.number,
                color = if (missed) Color(0xFFE57373) else MaterialTheme.colorScheme.onSurface,
                fontSize = 20.sp,
                fontWeight = if (missed) FontWeight.SemiBold else FontWeight.Normal,
            )
            // The number appears as a second line only when a name took the first, so it is never
            // shown twice.
            if (call.cachedName != null) {
                Text(
                    call.number,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 15.sp,
                )
            }
        }
        // Minute resolution, abbreviated; the current time is read during composition, so the
        // label only changes when the row recomposes.
        Text(
            text = DateUtils.getRelativeTimeSpanString(
                call.dateMillis,
                System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE,
            ).toString(),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 15.sp,
        )
    }
}
