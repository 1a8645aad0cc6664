/*
 * Immutable call snapshot published by CallController, with helpers that group telecom states.
 * Holding counts as active and connecting as dialing, while any other state leaves all four false.
 */
package com.brilevio.simplecall.call

import android.telecom.Call

data class CallUi(
    val number: String,
    val name: String,
    val state: Int,
    val muted: Boolean,
    val speaker: Boolean,
) {
    val isRinging: Boolean get() = state == Call.STATE_RINGING
    val isActive: Boolean get() = state == Call.STATE_ACTIVE || state == Call.STATE_HOLDING
    val isDialing: Boolean get() = state == Call.STATE_DIALING || state == Call.STATE_CONNECTING
    val isDisconnected: Boolean get() = state == Call.STATE_DISCONNECTED
}
