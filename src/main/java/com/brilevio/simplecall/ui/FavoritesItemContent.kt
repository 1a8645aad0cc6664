/*
 * Draws the favorites row at a given index as a ContactRow, with the open and favorite-toggle
 * callbacks bound to that row's entry.
 */
package com.brilevio.simplecall.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.brilevio.simplecall.domain.ContactEntry

class FavoritesItemContent(
    private val items: List<ContactEntry>,
    private val onOpen: (ContactEntry) -> Unit,
    private val onToggleFavorite: (ContactEntry) -> Unit
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException, so callers must pass indices
        // below items.size.
        val entry = items[index]
        // Each bound lambda is remembered with the callback and the entry as keys, so ContactRow
        // gets the same lambda on every recomposition until one of them changes.
        ContactRow(
            contact = entry,
            onOpen = remember(onOpen, entry) { { onOpen(entry) } },
            onToggleFavorite = remember(onToggleFavorite, entry) {
                { onToggleFavorite(entry) }
            }
        )
    }
}
