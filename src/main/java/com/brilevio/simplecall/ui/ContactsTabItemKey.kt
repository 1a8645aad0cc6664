/*
 * Turns a per-row key function into an index-to-key function by reading items[index].
 */
package com.brilevio.simplecall.ui

internal class ContactsTabItemKey(
    private val key: (ContactRowData) -> Any,
    private val items: List<ContactRowData>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
