package com.brilevio.simplecall.ui

/**
 * Returns a null key for every item, so positions serve as keys.
 */
internal object FavoritesTabDefaultKey : (Any?) -> Nothing? {
    override fun invoke(index: Any?): Nothing? = null
}
