/*
 * Row value pairing an optional letter and an optional contact, both null by default.
 */
package com.brilevio.simplecall.ui

import com.brilevio.simplecall.domain.ContactEntry

data class ContactRowData(
    val letter: Char? = null,
    val contact: ContactEntry? = null
)
