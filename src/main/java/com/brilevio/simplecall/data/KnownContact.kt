package com.brilevio.simplecall.data

/** A caller found in contacts. */
data class KnownContact(val name: String, val starred: Boolean)
