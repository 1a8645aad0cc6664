package com.brilevio.simplecall.domain

/** One contact with the phone number that the dialer calls. */
data class ContactEntry(
    val contactId: Long,
    val lookupKey: String,
    val name: String,
    val number: String,
    val starred: Boolean,
    val photoThumbnailUri: String?,
)
