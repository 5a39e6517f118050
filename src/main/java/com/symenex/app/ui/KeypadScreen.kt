/*
 * Builds a phone dialer screen in which keypad taps build a query string that both feeds the call
 * bar and filters the contacts collected from the view model. Each contact is ranked with T9.rank
 * against the query and sorted by rank, then by name. The matches appear two at a time in a
 * fixed-height band that can page through them. Tapping a match, the call bar, or an entry chosen
 * in ContactPicker dials through placeCall. The screen's state is the query, the picker flag and a
 * page index that is keyed on the query; every match-related value is derived from these on each
 * recomposition.
 */
package com.symenex.app.ui

import android.view.HapticFeedbackConstants
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.symenex.app.AppViewModel
import com.symenex.app.R
import com.symenex.app.data.Contact
import com.symenex.app.data.T9
import com.symenex.app.placeCall

/**
 * Four rows of three keys, each a pair of the text appended to the query and a caption drawn under
 * it. Only the first element is ever typed. An empty caption draws nothing, and the "+" under 0
 * only labels the long-press behaviour.
 */
private val keyRows = listOf(
    listOf("1" to "", "2" to "ABC", "3" to "DEF"),
    listOf("4" to "GHI", "5" to "JKL", "6" to "MNO"),
    listOf("7" to "PQRS", "8" to "TUV", "9" to "WXYZ"),
    listOf("*" to "", "0" to "+", "#" to ""),
)

@Composable
fun KeypadScreen(model: AppViewModel) {
    // Contacts is also a key of the matches calculation below, so when a load finishes the current
    // query is ranked again without any further typing.
    val contacts by model.contacts.collectAsStateWithLifecycle()
    // Used only to hand placeCall a Context for dialing.
    val context = LocalContext.current
    // haptic feedback for each keypress
    val view = LocalView.current

    // Raw typed text, which can include '*', '#' and '+'. It is held with remember, so it lasts
    // only while this composable stays in composition.
    var query by remember { mutableStateOf("") }
    // While true, ContactPicker is composed on top of the screen. Both of its callbacks set this
    // back to false.
    var showPicker by remember { mutableStateOf(false) }

    // Load contacts on first composition if they are not loaded yet.
    LaunchedEffect(Unit) { if (contacts.isEmpty()) model.loadContacts() }

    // A blank query yields no matches. Otherwise contacts for which T9.rank returns null are
    // dropped, and the rest sort by rank ascending with ties broken by name. For example, ranks
    // (1, Al), (0, Bob) and (0, Amy) give the order Amy, Bob, Al.
    val matches = remember(query, contacts) {
        if (query.isBlank()) emptyList()
        else contacts.mapNotNull { c -> T9.rank(query, c)?.let { it to c } }
            .sortedWith(compareBy({ it.first }, { it.second.name }))
            .map { it.second }
    }
    // Index of the top match shown; pages through the matches two at a time and resets
    // whenever the query changes.
    var index by remember(query) { mutableIntStateOf(0) }
    // n is the match count, which is used for the wraparound below and for the counter text.
    val n = matches.size
    // The n == 0 guard avoids a modulo by zero. mod wraps the ever-growing index, so with n = 5 an
    // index of 6 gives topIdx 1.
    val topIdx = if (n == 0) 0 else index.mod(n)
    val top = matches.getOrNull(topIdx)
    // The runner-up also wraps. With n = 5 the pages are (1,2), (3,4), (5,1) and then (2,3), so an
    // odd count shifts the pairs on each lap. A single match has no runner-up.
    val runnerUp = if (n >= 2) matches[(topIdx + 1) % n] else null

    // Picking an entry closes the picker before dialing that entry's number.
    if (showPicker) {
        ContactPicker(
            model,
            { showPicker = false },
            { favorite -> showPicker = false; placeCall(context, favorite.number) },
        )
    }

    // keypad pinned to the bottom; results live above it in a fixed-height band so
    // the keys never move (the band swaps between match row and picker button).
    Column(modifier = Modifier.fillMaxSize()) {
        // number readback. Its size steps down with the digit count (54 -> 44 -> 36 -> 28sp);
        // the side padding keeps the centered text clear of the delete button.
        val queryFontSize = when {
            // Thresholds by length: 8 digits shows at 54sp, 9 at 44sp, 12 at 36sp and 15 or more
            // at 28sp.
            query.length <= 8 -> 54.sp
            query.length <= 11 -> 44.sp
            query.length <= 14 -> 36.sp
            else -> 28.sp
        }
        // The fixed 88dp height keeps the result band and keypad at the same position while the
        // font size changes.
        Box(
            modifier = Modifier.fillMaxWidth().height(88.dp),
        ) {
            // The 56dp side padding equals the 48dp delete button plus its 8dp end padding, so
            // centered text cannot run under it. It is limited to one line.
            Text(
                query,
                modifier = Modifier.align(Alignment.Center).fillMaxWidth()
                    .padding(horizontal = 56.dp),
                fontSize = queryFontSize,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
                maxLines = 1,
            )
            // The delete button is composed only when there is text to delete. A tap removes the
            // last character.
            if (query.isNotEmpty()) {
                Box(
                    modifier = Modifier.align(Alignment.CenterEnd).padding(end = 8.dp)
                        .size(48.dp)
                        .clip(CircleShape)
                        .combinedClickable(
                            onClick = { query = query.dropLast(1) },
                            onLongClick = { query = "" }, // hold to clear (no separate CLR button)
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // The content description also tells accessibility users about the
                    // hold-to-clear action.
                    Icon(
                        painterResource(R.drawable.ic_backspace), "Delete (hold to clear)",
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }

        // result band: fixed height always (the keypad below never moves); the band swaps between
        // the match rows and the contact-picker button
        Box(modifier = Modifier.fillMaxWidth().height(128.dp)) {
            // There are three cases: matches are shown; an empty query shows the picker button; a
            // non-empty query with no matches leaves the band blank at its full 128dp height.
            if (top != null) {
                // Up to two matches, best T9 rank first; tapping a row calls that contact's
                // first number.
                Row(modifier = Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically) {
                    // Each row takes weight 1f. A lone match therefore fills the whole 128dp, and
                    // two matches split it 64dp each.
                    Column(modifier = Modifier.weight(1f).fillMaxHeight()) {
                        // The callback receives the number chosen by MatchRow, not the typed
                        // query.
                        MatchRow(top, onClick = { number -> placeCall(context, number) }, modifier = Modifier.weight(1f))
                        runnerUp?.let { r ->
                            MatchRow(r, onClick = { number -> placeCall(context, number) }, modifier = Modifier.weight(1f))
                        }
                    }
                    // The pager appears only when some matches are not on screen. With exactly two
                    // matches both are already visible.
                    if (n > 2) {
                        // three or more matches: position counter and a button that pages to
                        // the next pair
                        Column(Modifier.padding(end = 8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            // The counter shows the 1-based position of the top match, for example
                            // 3/5 when topIdx is 2.
                            Text(
                                "${topIdx + 1}/$n",
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            // Adding 2 advances a full pair. The wraparound is left to the mod at
                            // topIdx, so index is never reset here.
                            IconButton(onClick = { index += 2 }, content = KeypadScreenSingletons.nextMatchesIcon)
                        }
                    }
                }
            } else if (query.isEmpty()) {
                // empty query: a large button opens the contact picker
                IconButton(
                    onClick = { showPicker = true },
                    modifier = Modifier.align(Alignment.Center).size(96.dp),
                    content = KeypadScreenSingletons.searchContactsIcon,
                )
            }
        }

        // keypad (weighted so it fills the remaining space and the call button stays reachable)
        Column(
            modifier = Modifier.fillMaxWidth().weight(1f).padding(horizontal = 6.dp),
        ) {
            // Every row has weight 1f, so the four rows share the height left under the result
            // band equally.
            keyRows.forEach { row ->
                Row(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    verticalAlignment = Alignment.Top,
                ) {
                    // A tap gives keyboard haptic feedback and appends the digit. A long press
                    // appends '+' on 0 and otherwise the key's own digit.
                    row.forEach { (digit, letters) ->
                        Box(
                            modifier = Modifier.weight(1f).fillMaxHeight().padding(4.dp)
                                .clip(RoundedCornerShape(16.dp))
                                .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f))
                                .border(
                                    1.5.dp,
                                    MaterialTheme.colorScheme.outline.copy(alpha = 0.6f),
                                    RoundedCornerShape(16.dp),
                                )
                                .combinedClickable(
                                    onClick = {
                                        view.performHapticFeedback(
                                            HapticFeedbackConstants.KEYBOARD_TAP
                                        )
                                        query += digit
                                    },
                                    // long-press 0 types '+' (standard dialer)
                                    onLongClick = { query += if (digit == "0") "+" else digit },
                                ),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The digit is centered with its caption below it. Keys with an empty
                            // caption, such as 1, * and #, show the digit alone.
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                // A fixed 48sp size that does not follow the readback's scaling.
                                Text(digit, fontSize = 48.sp, fontWeight = FontWeight.Medium)
                                if (letters.isNotEmpty()) {
                                    // tracked-out caps
                                    Text(
                                        letters, color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        fontSize = 13.sp, letterSpacing = 3.sp,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }

        // call button (full width); dials the typed number
        CallBar(query, onClick = { placeCall(context, query) })
    }
}

/**
 * Draws one match, with the name taking the free width and the first number after it. A contact
 * with no numbers shows empty number text, and tapping it does nothing because firstOrNull yields
 * null.
 */
@Composable
private fun MatchRow(
    c: Contact,
    onClick: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // One match: name and first number; tapping the row calls the first number.
    Row(
        modifier = modifier.fillMaxWidth()
            .clickable { c.numbers.firstOrNull()?.let { onClick(it.number) } }
            .padding(horizontal = 20.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the name all width the number does not need, so a long name is cut to
        // one line instead of pushing the number out.
        Text(
            c.name,
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.primary,
            fontSize = 22.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
        // The empty-string fallback covers contacts with no numbers.
        Text(
            c.numbers.firstOrNull()?.number ?: "",
            modifier = Modifier.padding(start = 12.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 15.sp,
            maxLines = 1,
        )
    }
}

/**
 * A full-width rounded call button. The fixed color and the click handling apply only when the
 * text is not blank. Otherwise the bar is drawn in the surface variant and clicks are disabled.
 */
@Composable
private fun CallBar(text: String, onClick: () -> Unit) {
    Box(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)
            .height(64.dp)
            .clip(RoundedCornerShape(32.dp))
            .background(
                if (text.isNotBlank()) Color(0xFF2E7D32) else MaterialTheme.colorScheme.surfaceVariant
            )
            .clickable(enabled = text.isNotBlank(), onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The tint follows the same not-blank test as the background, so the icon always contrasts
        // with the current bar color.
        Icon(
            Icons.Filled.Call, "Call", modifier = Modifier.size(32.dp),
            tint = if (text.isNotBlank()) Color.White else MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
