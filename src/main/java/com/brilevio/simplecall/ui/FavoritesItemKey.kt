/*
 * Turns a key function for contacts into one that takes an index, by looking up items[index]
 * before applying key.
 */
package com.brilevio.simplecall.ui

import com.brilevio.simplecall.domain.ContactEntry

class FavoritesItemKey(
    private val key: (ContactEntry) -> Any,
    private val items: List<ContactEntry>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
