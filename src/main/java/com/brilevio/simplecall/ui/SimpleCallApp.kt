/*
 * Builds the app's one Compose screen. While CallController reports a call, only the in-call
 * controls show; otherwise a scaffold shows a tab row over the keypad, recents, favourites or an
 * indexed contact list. Data comes from CallViewModel's flows and CallController.state, and user
 * actions go back as view model calls, placeCall or CallController calls. Permissions are read
 * again on each recomposition, and a counter that the permission result bumps forces that
 * recomposition. Roles are read again on every resume and after a role request returns. The
 * contact dialog, the add form and settings are local flags, not tabs.
 */
package com.brilevio.simplecall.ui

import android.app.role.RoleManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.brilevio.simplecall.call.CallController
import com.brilevio.simplecall.call.CallUi
import com.brilevio.simplecall.call.placeCall
import com.brilevio.simplecall.domain.ContactEntry
import com.brilevio.simplecall.domain.DialTab
import com.brilevio.simplecall.domain.ScreeningMode
import com.brilevio.simplecall.messaging.MessagingApps
import com.brilevio.simplecall.ui.permission.rememberCallPermissionState

/** The whole screen: the dialer's tabs, or the in-call screen while Telecom has a call. */
@Composable
fun SimpleCallApp(initialDial: String?) {
    // viewModel() ties the view model to the hosting owner, so the tab, the dial number and the
    // lists outlive recomposition and configuration changes.
    val viewModel: CallViewModel = viewModel()
    val context = LocalContext.current
    // Keyed on initialDial, so each new non-null number from a later intent is pushed into the
    // keypad; null leaves the current number as it is.
    LaunchedEffect(initialDial) { initialDial?.let(viewModel::setDialNumber) }
    // Roles are read again on every resume, since the user can grant or revoke them in system
    // settings while the app is in the background.
    LifecycleResumeEffect(viewModel) {
        viewModel.refreshRoles()
        // LifecycleResumeEffect needs this result; there is nothing to undo on pause.
        onPauseOrDispose {}
    }

    // A non-null call replaces the whole dialer; the early return drops every remember below from
    // composition, so the open contact, add form and settings flags start fresh once the call
    // ends.
    val call by CallController.state.collectAsStateWithLifecycle()
    call?.let {
        InCallScreen(it)
        return
    }

    val tab by viewModel.tab.collectAsStateWithLifecycle()
    val loading by viewModel.loading.collectAsStateWithLifecycle()
    // viewModel.refresh runs each time the user answers the permission dialog.
    val permissionState = rememberCallPermissionState(onAnswer = viewModel::refresh)
    // Remembered per permissionState, so the prompt's click handler stays the same instance across
    // recompositions.
    val requestPermission = remember(permissionState) { RequestPermissionReference(permissionState) }
    // Read so that each answer to the permission request checks the permissions again.
    permissionState.answers
    // Read fresh on each recomposition, not remembered; reading answers above is what makes a
    // permission answer start one.
    val contactsAllowed = viewModel.canReadContacts()
    val callLogAllowed = viewModel.canReadCallLog()
    // Remembered per context, so the keypad, recents and contact actions share one stable lambda;
    // placeCall itself ignores a blank number.
    val dial: (String) -> Unit = remember(context) { { number -> placeCall(context, number) } }
    // The contact whose action dialog is open, or null when none is.
    var openContact by remember { mutableStateOf<ContactEntry?>(null) }
    var addingContact by remember { mutableStateOf(false) }
    var showSettings by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            Column(Modifier.statusBarsPadding()) {
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(start = 16.dp)) {
                    Text("SimpleCall", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
                    TextButton(onClick = { addingContact = true }) { Text("Add contact") }
                    TextButton(onClick = { showSettings = true }) { Text("Settings") }
                }
                // The ordinal matches the position in DialTab.entries drawn below, so the
                // highlight follows the enum.
                PrimaryTabRow(selectedTabIndex = tab.ordinal) {
                    DialTab.entries.forEach { t ->
                        Tab(selected = t == tab, onClick = { viewModel.setTab(t) }, text = { Text(t.label) })
                    }
                }
                // Shown under the tabs while the view model's loading flag is true.
                if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
            }
        },
    ) { padding ->
        Box(Modifier.padding(padding).fillMaxSize()) {
            // Branch order matters: the add form wins over every tab, the keypad needs no
            // permission, Recents needs only the call log, and Favorites and Contacts need
            // contacts. For example, with contacts granted but not the call log, Recents shows the
            // call log prompt while Favorites lists normally.
            when {
                addingContact -> AddContactForm(viewModel) { addingContact = false }
                tab == DialTab.KEYPAD -> Keypad(viewModel, dial)
                tab == DialTab.RECENTS && !callLogAllowed ->
                    PermissionPrompt("SimpleCall needs access to your call log.", requestPermission)
                !contactsAllowed && tab != DialTab.RECENTS ->
                    PermissionPrompt("SimpleCall needs access to your contacts.", requestPermission)
                // Recents are collected only while this branch is composed; rows are keyed by call
                // id, so each id must be unique in the list.
                tab == DialTab.RECENTS -> {
                    val recents by viewModel.recents.collectAsStateWithLifecycle()
                    LazyColumn(Modifier.fillMaxSize()) {
                        items(
                            count = recents.size,
                            key = RecentsItemKey({ it.id }, recents),
                            contentType = RecentsItemContentType(RecentsItemNoContentType, recents),
                        ) { RecentsItemContent(recents, dial).invoke(this, it) }
                    }
                }
                // toggle is remembered per view model so every favourite row gets the same
                // handler; rows are keyed by contactId, which must be unique among favourites.
                tab == DialTab.FAVORITES -> {
                    val favorites by viewModel.favorites.collectAsStateWithLifecycle()
                    val toggle = remember(viewModel) { FavoriteToggleReference(viewModel) }
                    LazyColumn(Modifier.fillMaxSize()) {
                        items(
                            count = favorites.size,
                            key = FavoritesItemKey({ it.contactId }, favorites),
                            contentType = FavoritesItemContentType(FavoritesTabDefaultContentType, favorites),
                        ) { FavoritesItemContent(favorites, { openContact = it }, toggle).invoke(this, it) }
                    }
                }
                else -> ContactsTab(viewModel) { openContact = it }
            }
        }
    }

    // Drawn over whichever tab is open; dismissing sets openContact back to null.
    openContact?.let { ContactActions(it, dial) { openContact = null } }
    // The dialog stays up until its Done button or a dismiss clears showSettings.
    if (showSettings) SettingsDialog(viewModel) { showSettings = false }
}

/**
 * A centred message with a button that runs onRequest, shown where a tab lacks its permission.
 */
@Composable
private fun PermissionPrompt(text: String, onRequest: () -> Unit) {
    Column(Modifier.fillMaxSize().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(text)
        Button(onClick = onRequest, modifier = Modifier.padding(top = 16.dp)) { Text("Grant access") }
    }
}

/**
 * Shows the view model's dial number over a four by three key grid; every key, including * and #,
 * appends its own character through the view model, and Call passes the current number to dial.
 */
@Composable
private fun Keypad(viewModel: CallViewModel, dial: (String) -> Unit) {
    val number by viewModel.dialNumber.collectAsStateWithLifecycle()
    val appendDigit = remember(viewModel) { AppendDigitReference(viewModel) }
    val backspace = remember(viewModel) { BackspaceReference(viewModel) }
    Column(Modifier.fillMaxSize().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(number, style = MaterialTheme.typography.headlineMedium, modifier = Modifier.padding(16.dp))
        // Each string is one row and its characters are the key labels, so *0# gives the bottom
        // row *, 0 and #.
        listOf("123", "456", "789", "*0#").forEach { keys ->
            Row {
                keys.forEach { key ->
                    OutlinedButton(onClick = { appendDigit(key.toString()) }, modifier = Modifier.padding(4.dp).size(72.dp)) {
                        Text(key.toString(), style = MaterialTheme.typography.titleLarge)
                    }
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = viewModel::clearDial) { Text("Clear") }
            // With an empty number placeCall returns without calling, which the keypad test
            // checks.
            Button(onClick = { dial(number) }, modifier = Modifier.padding(8.dp)) { Text("Call") }
            TextButton(onClick = backspace) { Text("Delete") }
        }
    }
}

/**
 * Filters and groups the contacts into header and contact rows, and pairs the list with a strip of
 * letters whose pointer handler gets each letter's row index.
 */
@Composable
private fun ContactsTab(viewModel: CallViewModel, onOpen: (ContactEntry) -> Unit) {
    val contacts by viewModel.contacts.collectAsStateWithLifecycle()
    val query by viewModel.query.collectAsStateWithLifecycle()
    val setQuery = remember(viewModel) { SetQueryReference(viewModel) }
    val toggle = remember(viewModel) { FavoriteToggleReference(viewModel) }
    // Search narrows by name or number; rows come under a header for each first letter.
    val rows = remember(contacts, query) {
        // The query is trimmed, and an empty one shows every contact. Names match without regard
        // to case, numbers by exact substring, so 555 finds +15550001111 but 555-0 does not find
        // 5550123.
        val q = query.trim()
        val shown = contacts.filter { q.isEmpty() || it.name.contains(q, ignoreCase = true) || it.number.contains(q) }
        buildList {
            // groupBy keeps first-appearance order, so headers follow the contacts list's order,
            // not the alphabet; a first character that is not a letter files under #. For contacts
            // Ann, 2nd Ave, Bob the rows are A, Ann, #, 2nd Ave, B, Bob. Every name must be
            // non-empty, since first() throws on an empty string.
            shown.groupBy { it.name.first().uppercaseChar().takeIf(Char::isLetter) ?: '#' }.forEach { (letter, group) ->
                add(ContactRowData(letter = letter))
                group.forEach { add(ContactRowData(contact = it)) }
            }
        }
    }
    // Header rows are the ones without a contact, so letter!! holds there; for the rows above this
    // gives A to 0, # to 2 and B to 4.
    val letterIndex = remember(rows) {
        rows.withIndex().filter { it.value.contact == null }.associate { it.value.letter!! to it.index }
    }
    // Letters in header order; they feed both the side strip and its pointer handler.
    val letters = letterIndex.keys.toList()
    val listState = rememberLazyListState()
    // Passed to the letter handler, and read below to draw the matching letter in the primary
    // colour.
    val activeLetter = remember { mutableStateOf<Char?>(null) }
    val haptics = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxSize()) {
        OutlinedTextField(
            value = query,
            onValueChange = setQuery,
            label = { Text("Search") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        )
        Row(Modifier.fillMaxSize()) {
            LazyColumn(Modifier.weight(1f), state = listState) {
                // Header keys are strings such as letter A and contact keys are Long ids, so the
                // two never collide; each contact id must still appear only once in rows.
                items(
                    count = rows.size,
                    key = ContactsTabItemKey({ it.contact?.contactId ?: "letter ${it.letter}" }, rows),
                    contentType = ContactsTabItemContentType(ContactsTabDefaultContentType, rows),
                ) { ContactsTabItemContent(rows, onOpen, toggle)(this, it) }
            }
            // pointerInput restarts its handler when letters or letterIndex change, so a new
            // search hands the handler the new row indices.
            Column(
                modifier = Modifier.fillMaxHeight().width(28.dp).pointerInput(
                    letters,
                    letterIndex,
                    ContactsTabLetterHandler(letters, haptics, scope, activeLetter, listState, letterIndex),
                ),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.SpaceEvenly,
            ) {
                // SpaceEvenly spreads the letters over the full height of the strip.
                letters.forEach { letter ->
                    Text(
                        letter.toString(),
                        style = MaterialTheme.typography.labelSmall,
                        color = if (letter == activeLetter.value) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}

/** What opening a contact shows: call, SMS and the messaging apps that know the contact. */
@Composable
private fun ContactActions(contact: ContactEntry, dial: (String) -> Unit, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Remembered per contact, so the messaging apps are looked up once per opened contact, not on
    // every recomposition.
    val apps = remember(contact) { MessagingApps.available(context, contact.number, contact.contactId) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(contact.name) },
        text = {
            Column {
                Text(contact.number)
                TextButton(onClick = { dial(contact.number) }) { Text("Call") }
                TextButton(onClick = { MessagingApps.openSms(context, contact.number) }) { Text("SMS") }
                // One button per app that MessagingApps.available returned; with an empty list
                // only Call and SMS show.
                apps.forEach { app -> TextButton(onClick = { MessagingApps.open(context, app) }) { Text(app.label) } }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
    )
}

/** Shown in place of the tab: a dialog window's text fields never settle under Robolectric. */
@Composable
private fun AddContactForm(viewModel: CallViewModel, onDone: () -> Unit) {
    // The field text and the failure flag live only while the form is shown, so closing and
    // reopening it starts empty.
    var name by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var failed by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Add contact", style = MaterialTheme.typography.titleLarge)
        OutlinedTextField(name, { name = it }, label = { Text("Name") }, singleLine = true)
        OutlinedTextField(phone, { phone = it }, label = { Text("Phone") }, singleLine = true)
        if (failed) Text("The contact could not be added.", color = MaterialTheme.colorScheme.error)
        Row {
            TextButton(onClick = onDone) { Text("Cancel") }
            // Save stays disabled until both fields hold non-blank text; a name of only spaces
            // keeps it off. On success the callback closes the form, and on failure the form stays
            // open and shows the error line.
            Button(
                enabled = name.isNotBlank() && phone.isNotBlank(),
                onClick = { viewModel.addContact(name, phone) { ok -> if (ok) onDone() else failed = true } },
            ) { Text("Save") }
        }
    }
}

/**
 * Lists the screening modes as radio rows and the two Telecom roles, each with a request button
 * while not held.
 */
@Composable
private fun SettingsDialog(viewModel: CallViewModel, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val mode by viewModel.screeningMode.collectAsStateWithLifecycle()
    val defaultDialer by viewModel.defaultDialer.collectAsStateWithLifecycle()
    val callScreener by viewModel.callScreener.collectAsStateWithLifecycle()
    // After the system role dialog returns, whatever its result, roles are read again so both
    // lines update.
    val roleRequest = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        viewModel.refreshRoles()
    }
    // Does nothing when RoleManager is unavailable.
    val requestRole = { role: String ->
        context.getSystemService(RoleManager::class.java)?.let { roleRequest.launch(it.createRequestRoleIntent(role)) }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Settings") },
        text = {
            Column {
                Text("Call screening", style = MaterialTheme.typography.titleSmall)
                ScreeningMode.entries.forEach { m ->
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.fillMaxWidth().selectable(selected = m == mode, onClick = { viewModel.setScreeningMode(m) }),
                    ) {
                        // onClick is null, so the row's selectable handles the tap and the radio
                        // only shows the state.
                        RadioButton(selected = m == mode, onClick = null)
                        Text(m.label, modifier = Modifier.padding(start = 8.dp))
                    }
                }
                RoleLine("Default dialer", defaultDialer) { requestRole(RoleManager.ROLE_DIALER) }
                RoleLine("Call screener", callScreener) { requestRole(RoleManager.ROLE_CALL_SCREENING) }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Done") } },
    )
}

/**
 * The Request button appears only while the role is not held.
 */
@Composable
private fun RoleLine(role: String, held: Boolean, onRequest: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 8.dp)) {
        Text("$role: ${if (held) "yes" else "no"}", modifier = Modifier.weight(1f))
        if (!held) TextButton(onClick = onRequest) { Text("Request") }
    }
}

/**
 * Renders one CallUi snapshot; every button calls CallController directly.
 */
@Composable
private fun InCallScreen(call: CallUi) {
    Column(
        modifier = Modifier.fillMaxSize().systemBarsPadding().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(call.name, style = MaterialTheme.typography.headlineMedium)
        // The number gets its own line only when it differs from the name, so a caller whose name
        // and number are the same string shows once.
        if (call.name != call.number) Text(call.number)
        Text(
            when {
                call.isRinging -> "Incoming call"
                call.isDialing -> "Calling…"
                call.isActive -> "Active"
                call.isDisconnected -> "Call ended"
                else -> ""
            },
        )
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            FilterChip(selected = call.muted, onClick = { CallController.toggleMute() }, label = { Text("Mute") })
            FilterChip(selected = call.speaker, onClick = { CallController.toggleSpeaker() }, label = { Text("Speaker") })
        }
        // A ringing call gets Answer and Reject; in every other state, dialing and ended included,
        // Hang up shows.
        if (call.isRinging) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Button(onClick = CallController::answer) { Text("Answer") }
                Button(onClick = CallController::reject) { Text("Reject") }
            }
        } else {
            Button(onClick = CallController::hangup) { Text("Hang up") }
        }
    }
}
