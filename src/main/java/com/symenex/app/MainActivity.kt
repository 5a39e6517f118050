/*
 * Hosts the app's one screen: a dark Material scaffold whose three-tab bottom bar switches between
 * the favorites, recents and keypad composables, all given the same AppViewModel. On first
 * creation it asks for whichever of the contacts, call-log and call permissions are not yet
 * granted. Once the user answers, it has the view model load contacts and refresh recents again.
 */
package com.symenex.app

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.symenex.app.ui.FavoritesScreen
import com.symenex.app.ui.KeypadScreen
import com.symenex.app.ui.RecentsScreen

/**
 * Order matters: a pair's index is the tab number that the when in onCreate maps to a screen, so 0
 * is Favorites, 1 Recents and any other value Keypad.
 */
private val tabs = listOf("Favorites" to Icons.Filled.Star, "Recents" to Icons.Filled.DateRange, "Keypad" to Icons.Filled.Phone)

class MainActivity : ComponentActivity() {

    // viewModels() ties the view model to this activity, so it survives rotation, and every tab is
    // handed this same instance.
    private val vm: AppViewModel by viewModels()

    // Registered as a field because result launchers must be registered before the activity
    // starts. The callback runs on any answer, granted or denied, and reloads both lists either
    // way.
    private val permissionRequest =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            vm.loadContacts()
            vm.refreshRecents()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Asked once per start, not again when the activity is recreated.
        val missing = listOf(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG, Manifest.permission.CALL_PHONE)
            .filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        // Only missing permissions are requested; when all three are granted nothing is launched,
        // so this path reloads nothing.
        if (savedInstanceState == null && missing.isNotEmpty()) permissionRequest.launch(missing.toTypedArray())

        setContent {
            MaterialTheme(colorScheme = darkColorScheme()) {
                // rememberSaveable keeps the chosen tab across recreation; it starts at 0,
                // Favorites.
                var tab by rememberSaveable { mutableIntStateOf(0) }
                Scaffold(
                    bottomBar = {
                        NavigationBar {
                            // Destructuring splits each pair into label and icon; the icon needs
                            // no content description because the label text names the tab.
                            tabs.forEachIndexed { i, (label, icon) ->
                                NavigationBarItem(
                                    selected = tab == i,
                                    onClick = { tab = i },
                                    icon = { Icon(icon, contentDescription = null) },
                                    label = { Text(label) },
                                )
                            }
                        }
                    },
                ) { padding ->
                    Box(Modifier.padding(padding)) {
                        when (tab) {
                            0 -> FavoritesScreen(vm)
                            1 -> RecentsScreen(vm)
                            else -> KeypadScreen(vm)
                        }
                    }
                }
            }
        }
    }
}
