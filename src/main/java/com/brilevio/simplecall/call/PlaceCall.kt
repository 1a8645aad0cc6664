package com.brilevio.simplecall.call

import android.content.Context
import android.net.Uri
import android.telecom.TelecomManager
import android.widget.Toast

/** Places a call through Telecom: the keypad, the recents and the contact actions all call here. */
fun placeCall(context: Context, number: String) {
    // An empty number places nothing.
    if (number.isBlank()) return
    try {
        context.getSystemService(TelecomManager::class.java)?.placeCall(Uri.fromParts("tel", number, null), null)
    } catch (_: SecurityException) {
        // CALL_PHONE was not granted.
        Toast.makeText(context, "Allow phone calls to place a call", Toast.LENGTH_SHORT).show()
    }
}
