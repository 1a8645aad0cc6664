/*
 * Binds one contact to a favorite-toggle callback, giving a no-argument action that calls it with
 * that contact.
 */
package com.brilevio.simplecall.ui

import com.brilevio.simplecall.domain.ContactEntry

internal class FavoritesTabToggleFavoriteAction(
    private val onToggleFavorite: (ContactEntry) -> Unit,
    private val contact: ContactEntry,
) : () -> Unit {
    override fun invoke() {
        onToggleFavorite(contact)
    }
}
