package com.brilevio.simplecall.domain

/** Which incoming calls SimpleCallScreeningService blocks. */
enum class ScreeningMode(val label: String) {
    OFF("Allow all calls"),
    BLOCK_UNKNOWN("Block callers not in contacts"),
    FAVORITES_ONLY("Allow favorites only"),
}

/** An emergency number is never blocked. */
fun shouldBlock(mode: ScreeningMode, inContacts: Boolean, starred: Boolean, isEmergency: Boolean): Boolean =
    !isEmergency && when (mode) {
        ScreeningMode.OFF -> false
        ScreeningMode.BLOCK_UNKNOWN -> !inContacts
        ScreeningMode.FAVORITES_ONLY -> !starred
    }
