/*
 * Function object that takes a ContactEntry and passes it to CallViewModel.toggleFavorite, so one
 * instance works for any contact.
 */
package com.brilevio.simplecall.ui

import com.brilevio.simplecall.domain.ContactEntry

internal class FavoriteToggleReference(
    private val viewModel: CallViewModel
) : (ContactEntry) -> Unit {
    override fun invoke(contact: ContactEntry) {
        viewModel.toggleFavorite(contact)
    }
}
