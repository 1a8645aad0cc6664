/*
 * Turns a content-type function for recent calls into one that takes an index, by reading
 * items[index] first; an index out of range throws.
 */
package com.brilevio.simplecall.ui

import com.brilevio.simplecall.domain.RecentCall

class RecentsItemContentType(
    private val contentType: (RecentCall) -> Any?,
    private val items: List<RecentCall>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
