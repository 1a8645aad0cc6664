/*
 * Binds one contact to an open callback as a no-argument action that passes that contact when
 * invoked.
 */
package com.brilevio.simplecall.ui

import com.brilevio.simplecall.domain.ContactEntry

internal class ContactsTabOpenAction(
    private val onOpen: (ContactEntry) -> Unit,
    private val contact: ContactEntry,
) : () -> Unit {
    override fun invoke() {
        onOpen(contact)
    }
}
