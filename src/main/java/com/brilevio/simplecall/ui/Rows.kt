/*
 * Draws the two kinds of list row: a contact row whose body and star button run separate
 * callbacks, and a call log row that calls when tapped. Both rows get their actions as callbacks
 * and hold no state of their own.
 */
package com.brilevio.simplecall.ui

import android.provider.CallLog
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brilevio.simplecall.domain.ContactEntry
import com.brilevio.simplecall.domain.RecentCall
import java.text.DateFormat
import java.util.Date

/** A contact's name and number, opened by a tap; the star toggles its favourite state. */
@Composable
fun ContactRow(contact: ContactEntry, onOpen: () -> Unit, onToggleFavorite: () -> Unit) {
    // clickable comes before padding, so the padded area is part of the tap target too.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(start = 20.dp, end = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the name column all the width that the star button leaves.
        Column(Modifier.weight(1f).padding(vertical = 8.dp)) {
            Text(contact.name, style = MaterialTheme.typography.bodyLarge)
            Text(contact.number, style = MaterialTheme.typography.bodySmall)
        }
        // A filled star marks a starred contact; tapping it runs onToggleFavorite, not the row's
        // onOpen.
        TextButton(onClick = onToggleFavorite) { Text(if (contact.starred) "★" else "☆") }
    }
}

/** A call log entry; a tap calls its number. */
@Composable
fun RecentRow(call: RecentCall, onCall: () -> Unit) {
    Column(Modifier.fillMaxWidth().clickable(onClick = onCall).padding(horizontal = 20.dp, vertical = 8.dp)) {
        Text(call.name, style = MaterialTheme.typography.bodyLarge)
        // Any other CallLog type value falls back to the plain label Call.
        val kind = when (call.type) {
            CallLog.Calls.INCOMING_TYPE -> "Incoming"
            CallLog.Calls.OUTGOING_TYPE -> "Outgoing"
            CallLog.Calls.MISSED_TYPE -> "Missed"
            CallLog.Calls.REJECTED_TYPE -> "Rejected"
            CallLog.Calls.BLOCKED_TYPE -> "Blocked"
            else -> "Call"
        }
        // Date reads the timestamp as epoch milliseconds; it is shown in the locale's short date
        // and time style.
        val time = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(call.timestamp))
        // For example, an incoming call from 5550123 reads as Incoming · 5550123 · and then the
        // formatted time.
        Text("$kind · ${call.number} · $time", style = MaterialTheme.typography.bodySmall)
    }
}
