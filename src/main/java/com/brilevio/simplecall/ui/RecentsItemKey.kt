/*
 * Turns a key function for recent calls into one that takes an index, by looking up items[index]
 * first.
 */
package com.brilevio.simplecall.ui

import com.brilevio.simplecall.domain.RecentCall

class RecentsItemKey(
    private val key: (RecentCall) -> Any,
    private val items: List<RecentCall>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
