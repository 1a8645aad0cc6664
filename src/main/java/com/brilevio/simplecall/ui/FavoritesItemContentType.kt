/*
 * Turns a content-type function for contacts into one that takes an index, by reading items[index]
 * first; an index out of range throws.
 */
package com.brilevio.simplecall.ui

import com.brilevio.simplecall.domain.ContactEntry

class FavoritesItemContentType(
    private val contentType: (ContactEntry) -> Any?,
    private val items: List<ContactEntry>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
