/*
 * Content-type function that ignores its argument and returns null for every item.
 */
package com.brilevio.simplecall.ui

object RecentsItemNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
