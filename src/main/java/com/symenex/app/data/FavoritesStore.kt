/*
 * Stores a list of Favorite values as one JSON string and a one-time boolean flag in the shared
 * preferences DataStore. Both are exposed as Flows that emit again whenever the stored data
 * changes, so calls to save and markStarredPromptDone show up in them.
 */
package com.symenex.app.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** The app's one preferences store: favorites as JSON and the starred-prompt answer. */
val Context.dataStore by preferencesDataStore(name = "favorites")

class FavoritesStore(private val context: Context) {

    // Ignoring unknown keys lets stored JSON that has extra fields still decode.
    private val json = Json { ignoreUnknownKeys = true }

    private companion object {
        val KEY_FAVORITES           = stringPreferencesKey("favorites_json")
        val KEY_STARRED_PROMPT_DONE = booleanPreferencesKey("starred_prompt_done")
    }

    // A missing key and JSON that fails to decode both give an empty list instead of an error.
    val favorites: Flow<List<Favorite>> = context.dataStore.data.map { prefs ->
        prefs[KEY_FAVORITES]?.let { runCatching { json.decodeFromString<List<Favorite>>(it) }.getOrDefault(emptyList()) } ?: emptyList()
    }

    val starredPromptDone: Flow<Boolean> = context.dataStore.data.map { prefs ->
        prefs[KEY_STARRED_PROMPT_DONE] ?: false
    }

    // Overwrites the whole stored list, so callers must pass the full list, not only the changes.
    suspend fun save(favorites: List<Favorite>) {
        context.dataStore.edit { prefs ->
            prefs[KEY_FAVORITES] = json.encodeToString(favorites)
        }
    }

    suspend fun markStarredPromptDone() {
        context.dataStore.edit { prefs ->
            prefs[KEY_STARRED_PROMPT_DONE] = true
        }
    }
}
