package com.brilevio.simplecall.ui

/**
 * Returns a null key for every item, so the list falls back to its default position-based keys.
 */
internal object ContactsTabDefaultKey : (Any?) -> Nothing? {
    override fun invoke(index: Any?): Nothing? = null
}
