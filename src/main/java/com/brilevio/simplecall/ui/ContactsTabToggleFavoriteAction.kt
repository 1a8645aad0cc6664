/*
 * Binds one contact to a favorite-toggle callback as a no-argument action that passes that contact
 * when invoked.
 */
package com.brilevio.simplecall.ui

import com.brilevio.simplecall.domain.ContactEntry

internal class ContactsTabToggleFavoriteAction(
    private val onToggleFavorite: (ContactEntry) -> Unit,
    private val contact: ContactEntry,
) : () -> Unit {
    override fun invoke() {
        onToggleFavorite(contact)
    }
}
