/*
 * Maps a list index to the content type of that row in a fixed row list.
 */
package com.brilevio.simplecall.ui

internal class ContactsTabItemContentType(
    private val contentType: (ContactRowData) -> Any?,
    private val items: List<ContactRowData>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
