package com.brilevio.simplecall.ui

/**
 * Returns a null content type for every item, so all rows share the default type.
 */
internal object ContactsTabDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
