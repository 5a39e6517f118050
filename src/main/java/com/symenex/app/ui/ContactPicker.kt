/*
 * Shows a dialog with one row per contact number, read from the view model's contact flow, and
 * turns the tapped row into a Favorite for the caller. If the flow is empty when the dialog
 * appears, it asks for contacts to load, and the list recomposes as the flow updates. Cancel and
 * outside taps both go to onDismiss. Nothing here closes the dialog after onPicked, so the caller
 * must remove it.
 */
package com.symenex.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.symenex.app.AppViewModel
import com.symenex.app.data.Favorite

/** Lists every number of every contact; a tap hands that contact and number to [onPicked]. */
@Composable
fun ContactPicker(vm: AppViewModel, onDismiss: () -> Unit, onPicked: (Favorite) -> Unit) {
    val contacts by vm.contacts.collectAsStateWithLifecycle()
    // Keyed on Unit, so it runs once per showing; contacts that are already loaded are not loaded
    // again.
    LaunchedEffect(Unit) { if (contacts.isEmpty()) vm.loadContacts() }
    // A contact with two numbers gives two rows; for example, Bob gives 555 0200 and 555 0201. A
    // contact without numbers gives none and cannot be picked.
    val rows = contacts.flatMap { c -> c.numbers.map { c to it } }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Choose a contact") },
        text = {
            if (rows.isEmpty()) {
                // Also shown when contacts exist but none has a number.
                Text("No contacts", color = MaterialTheme.colorScheme.onSurfaceVariant)
            } else {
                LazyColumn {
                    items(rows) { (c, phone) ->
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onPicked(Favorite(c.id, c.lookupKey, c.name, phone.number, c.photoUri)) }
                                .padding(vertical = 10.dp),
                        ) {
                            Text(c.name, style = MaterialTheme.typography.titleMedium)
                            Text(
                                "${phone.number}  ${phone.label}",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
    )
}
