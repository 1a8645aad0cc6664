/*
 * Draws one row of a lazy contacts list, looked up by index in a shared list of row data. A row
 * with no contact becomes a section header that shows its letter. Any other row becomes a contact
 * row. Its open and favorite callbacks are wrapped in remembered action objects that are bound to
 * that contact.
 */
package com.brilevio.simplecall.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brilevio.simplecall.domain.ContactEntry

internal class ContactsTabItemContent(
    private val items: List<ContactRowData>,
    private val onOpen: (ContactEntry) -> Unit,
    private val onToggleFavorite: (ContactEntry) -> Unit,
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        val rowData = items[index]
        val contact = rowData.contact

        // A null contact marks a header row, and a null letter shows as empty text rather than
        // failing.
        if (contact == null) {
            Text(
                text = rowData.letter?.toString().orEmpty(),
                modifier = Modifier.padding(start = 20.dp, top = 8.dp, end = 0.dp, bottom = 2.dp),
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.primary,
            )
        } else {
            // Each remember is keyed on both the callback and the contact. The same action
            // instance is passed across recompositions until either key changes.
            ContactRow(
                contact = contact,
                onOpen = remember(onOpen, contact) { ContactsTabOpenAction(onOpen, contact) },
                onToggleFavorite = remember(onToggleFavorite, contact) {
                    ContactsTabToggleFavoriteAction(onToggleFavorite, contact)
                },
            )
        }
    }
}
