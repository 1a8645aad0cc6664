/*
 * Binds one contact to an open callback, giving a no-argument action that calls it with that
 * contact.
 */
package com.brilevio.simplecall.ui

import com.brilevio.simplecall.domain.ContactEntry

internal class FavoritesTabOpenAction(
    private val onOpen: (ContactEntry) -> Unit,
    private val contact: ContactEntry,
) : () -> Unit {
    override fun invoke() {
        onOpen(contact)
    }
}
