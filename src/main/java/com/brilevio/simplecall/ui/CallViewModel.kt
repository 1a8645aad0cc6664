/*
 * Keeps the dialer screen's state in StateFlows and turns user actions into calls to the
 * repository, preferences, role checks and contact writer. Contacts and recents load in a
 * coroutine when the ViewModel is created and on each refresh. Favorites is derived from the
 * loaded contacts rather than loaded on its own. Keypad actions edit the dial string directly,
 * while setDialNumber filters its input and switches to the keypad tab.
 */
package com.brilevio.simplecall.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brilevio.simplecall.data.CallPermissions
import com.brilevio.simplecall.data.CallPrefs
import com.brilevio.simplecall.data.CallRepository
import com.brilevio.simplecall.data.CallRoles
import com.brilevio.simplecall.data.ContactWriter
import com.brilevio.simplecall.domain.ContactEntry
import com.brilevio.simplecall.domain.DialTab
import com.brilevio.simplecall.domain.RecentCall
import com.brilevio.simplecall.domain.ScreeningMode
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class CallViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = CallRepository(application)
    private val prefs = CallPrefs(application)

    private val _tab = MutableStateFlow(DialTab.KEYPAD)
    val tab: StateFlow<DialTab> = _tab.asStateFlow()

    private val _query = MutableStateFlow("")
    val query: StateFlow<String> = _query.asStateFlow()

    private val _dialNumber = MutableStateFlow("")
    val dialNumber: StateFlow<String> = _dialNumber.asStateFlow()

    private val _contacts = MutableStateFlow<List<ContactEntry>>(emptyList())
    val contacts: StateFlow<List<ContactEntry>> = _contacts.asStateFlow()

    /**
     * Keeps only starred contacts, sorted by name regardless of case. Upstream collection
     * continues for 5 seconds after the last subscriber leaves, and the flow holds an empty list
     * until the first mapping arrives.
     */
    val favorites: StateFlow<List<ContactEntry>> =
        _contacts
            .map { list -> list.filter { it.starred }.sortedBy { it.name.lowercase() } }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    private val _recents = MutableStateFlow<List<RecentCall>>(emptyList())
    val recents: StateFlow<List<RecentCall>> = _recents.asStateFlow()

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _screeningMode = MutableStateFlow(prefs.getScreeningMode())
    val screeningMode: StateFlow<ScreeningMode> = _screeningMode.asStateFlow()

    /**
     * Role flags are a snapshot taken at construction; they change only when refreshRoles queries
     * them again.
     */
    private val _defaultDialer = MutableStateFlow(CallRoles.isDefaultDialer(application))
    val defaultDialer: StateFlow<Boolean> = _defaultDialer.asStateFlow()

    private val _callScreener = MutableStateFlow(CallRoles.isCallScreener(application))
    val callScreener: StateFlow<Boolean> = _callScreener.asStateFlow()

    /**
     * Starts the first load as soon as the ViewModel exists, so the screen opens with data
     * arriving.
     */
    init {
        refresh()
    }

    fun refresh() {
        refreshRoles()
        viewModelScope.launch {
            _loading.value = true
            // Contacts and recents are loaded one after the other, each under its own catch, so a
            // failed contacts load still lets recents load. A failure replaces any earlier list
            // with an empty one.
            _contacts.value = runCatching { repository.loadContacts() }.getOrDefault(emptyList())
            _recents.value = runCatching { repository.loadRecents() }.getOrDefault(emptyList())
            _loading.value = false
        }
    }

    /**
     * Roles are polled, not observed, so a role granted elsewhere shows up only after this is
     * called.
     */
    fun refreshRoles() {
        _defaultDialer.value = CallRoles.isDefaultDialer(getApplication())
        _callScreener.value = CallRoles.isCallScreener(getApplication())
    }

    fun setTab(tab: DialTab) { _tab.value = tab }

    fun setQuery(query: String) { _query.value = query }

    fun setDialNumber(number: String) {
        // Strip anything that's not part of a normal dial string.
        val sanitized = buildString {
            // For example, "(555) 123-4567" becomes "5551234567" and "+1 800#" becomes "+1800#".
            for (c in number) if (c.isDigit() || c == '+' || c == '*' || c == '#') append(c)
        }
        _dialNumber.value = sanitized
        _tab.value = DialTab.KEYPAD
    }

    /**
     * Unlike setDialNumber, the digit is appended without filtering.
     */
    fun appendDigit(digit: String) { _dialNumber.value = _dialNumber.value + digit }

    fun backspace() {
        // dropLast on an empty string returns an empty string, so backspace on an empty number
        // changes nothing.
        _dialNumber.value = _dialNumber.value.dropLast(1)
    }

    fun clearDial() { _dialNumber.value = "" }

    fun toggleFavorite(contact: ContactEntry) {
        viewModelScope.launch {
            // The new value is the inverse of the flag on the passed contact, not of a fresh read.
            repository.setStarred(contact.contactId, !contact.starred)
            // Keep the current list if reloading fails.
            _contacts.value = runCatching { repository.loadContacts() }.getOrDefault(_contacts.value)
        }
    }

    fun setScreeningMode(mode: ScreeningMode) {
        _screeningMode.value = mode
        prefs.setScreeningMode(mode)
    }

    fun canReadContacts(): Boolean = CallPermissions.canReadContacts(getApplication())
    fun canReadCallLog(): Boolean = CallPermissions.canReadCallLog(getApplication())

    /** Add [name] → [phone] to contacts, then reload so it shows up immediately. */
    fun addContact(name: String, phone: String, onDone: (success: Boolean) -> Unit) {
        viewModelScope.launch {
            // Name and phone are trimmed first. refresh launches its own coroutine, so
            // onDone(true) can run before the reloaded lists arrive.
            runCatching { ContactWriter.addContact(getApplication(), name.trim(), phone.trim()) }
                .onSuccess { refresh(); onDone(true) }
                .onFailure { onDone(false) }
        }
    }
}
