/*
 * Exposes favorites and the starred-prompt flag from a persistent store as eagerly shared state
 * flows, and exposes contacts and recent calls as state flows that stay empty until loadContacts
 * or refreshRecents fill them from background reads. Every change to favorites reads the store's
 * current list, edits a copy and saves it while holding one mutex, so the indices passed to remove
 * and move refer to the stored order. Failures in the repository reads become empty lists rather
 * than errors.
 */
package com.symenex.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.symenex.app.data.CallLogRepository
import com.symenex.app.data.Contact
import com.symenex.app.data.ContactsRepository
import com.symenex.app.data.Favorite
import com.symenex.app.data.FavoritesStore
import com.symenex.app.data.RecentCall
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Holds favorites (persisted), the device contacts and call history, and can import starred
 * contacts as favorites.
 */
class AppViewModel(app: Application) : AndroidViewModel(app) {

    private val store = FavoritesStore(app)

    /** Held from reading the favorites to saving them, so overlapping changes don't drop one another. */
    private val mutex = Mutex()

    /**
     * Eager sharing starts collecting as soon as the view model is built; until the store emits,
     * observers see an empty list.
     */
    val favorites: StateFlow<List<Favorite>> =
        store.favorites.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** True once the initial "import your starred contacts?" prompt has been answered; null until loaded. */
    val starredPromptDone: StateFlow<Boolean?> =
        store.starredPromptDone.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    private val _contacts = MutableStateFlow<List<Contact>>(emptyList())
    val contacts: StateFlow<List<Contact>> = _contacts

    private val _recents = MutableStateFlow<List<RecentCall>>(emptyList())
    val recents: StateFlow<List<RecentCall>> = _recents

    fun loadContacts() {
        val app = getApplication<Application>()
        viewModelScope.launch {
            val loaded = withContext(Dispatchers.IO) {
                // Any exception from the read becomes an empty list, and that empty list replaces
                // whatever contacts were shown before.
                runCatching { ContactsRepository.loadContacts(app) }.getOrDefault(emptyList())
            }
            _contacts.value = loaded
        }
    }

    fun refreshRecents() {
        val app = getApplication<Application>()
        viewModelScope.launch {
            val loaded = withContext(Dispatchers.IO) {
                // Same handling as contacts: a failed call-log read replaces the recents with an
                // empty list.
                runCatching { CallLogRepository.loadRecents(app) }.getOrDefault(emptyList())
            }
            _recents.value = loaded
        }
    }

    fun addFavorite(favorite: Favorite) {
        viewModelScope.launch {
            mutex.withLock {
                val current = store.favorites.first()
                // A duplicate needs both the same number and the same contact id. The return ends
                // the coroutine without saving, and withLock still releases the mutex on that
                // exit.
                if (current.any { it.number == favorite.number && it.contactId == favorite.contactId }) return@launch
                store.save(current + favorite)
            }
        }
    }

    fun removeFavorite(index: Int) {
        viewModelScope.launch {
            mutex.withLock {
                val current = store.favorites.first().toMutableList()
                // An out-of-range index is ignored and nothing is saved.
                if (index in current.indices) {
                    current.removeAt(index)
                    store.save(current)
                }
            }
        }
    }

    fun moveFavorite(from: Int, to: Int) {
        viewModelScope.launch {
            mutex.withLock {
                val current = store.favorites.first().toMutableList()
                if (from !in current.indices) return@launch
                if (from == to) return@launch
                val item = current.removeAt(from)
                // The target is clamped after the removal. For example, moving index 0 to 5 in a
                // four-item list leaves three items, so the target is coerced to 3 and the item
                // lands last.
                current.add(to.coerceIn(0, current.size), item)
                store.save(current)
            }
        }
    }

    /** Import all starred contacts (first number each) as favorites. Passes the count added to [onDone]. */
    fun importStarred(onDone: (Int) -> Unit = {}) {
        val app = getApplication<Application>()
        viewModelScope.launch {
            val starred = withContext(Dispatchers.IO) {
                // The starred contacts are read before taking the lock, so a slow read does not
                // hold up other favorite edits.
                runCatching { ContactsRepository.starredContacts(app) }.getOrDefault(emptyList())
            }
            mutex.withLock {
                val current = store.favorites.first().toMutableList()
                var added = 0
                for (c in starred) {
                    val number = c.numbers.firstOrNull()?.number ?: continue
                    // Duplicates are matched by contact id only, unlike addFavorite, which also
                    // compares the number. Contacts without a number are skipped above and are not
                    // counted.
                    if (current.any { it.contactId == c.id }) continue
                    current.add(
                        Favorite(
                            contactId = c.id,
                            lookupKey = c.lookupKey,
                            name = c.name,
                            number = number,
                            photoUri = c.photoUri,
                        )
                    )
                    added++
                }
                // The list is saved and the prompt is marked done even when nothing was added.
                // onDone runs while the mutex is still held.
                store.save(current)
                store.markStarredPromptDone()
                onDone(added)
            }
        }
    }

    fun dismissStarredPrompt() {
        // This takes no lock because it touches only the prompt flag, not the favorites list.
        viewModelScope.launch { store.markStarredPromptDone() }
    }
}
