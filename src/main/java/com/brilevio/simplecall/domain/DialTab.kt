/*
 * Declaration order is the tab row's order and its selected index.
 */
package com.brilevio.simplecall.domain

enum class DialTab(val label: String) {
    KEYPAD("Keypad"),
    FAVORITES("Favorites"),
    RECENTS("Recents"),
    CONTACTS("Contacts"),
}
