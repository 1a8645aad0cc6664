/*
 * Screening service that decides for each incoming call whether to let it through. It feeds the
 * stored screening mode, a contact lookup on the caller's number and an emergency check into
 * shouldBlock.
 */
package com.brilevio.simplecall.call

import android.os.Build
import android.telecom.Call
import android.telecom.CallScreeningService
import android.telephony.PhoneNumberUtils
import com.brilevio.simplecall.data.CallPermissions
import com.brilevio.simplecall.data.CallPrefs
import com.brilevio.simplecall.data.CallRepository
import com.brilevio.simplecall.domain.ScreeningMode
import com.brilevio.simplecall.domain.shouldBlock

/** Screens incoming calls; allows every call when the mode is OFF or contacts can't be read. */
class SimpleCallScreeningService : CallScreeningService() {
    override fun onScreenCall(details: Call.Details) {
        val number = details.handle?.schemeSpecificPart.orEmpty()
        // Preferences are re-read for every screened call, so a mode change applies from the next
        // call on.
        val prefs = CallPrefs(this)
        val mode = prefs.getScreeningMode()
        if (mode == ScreeningMode.OFF || !CallPermissions.canReadContacts(this)) {
            respondToCall(details, CallResponse.Builder().build())
            return
        }
        val contact = CallRepository(this).phoneLookup(number)
        val block = shouldBlock(
            mode = mode,
            inContacts = contact != null,
            starred = contact?.starred == true,
            isEmergency = isEmergency(number),
        )
        // A blocked call is rejected and silenced with no notification, but it is still written to
        // the call log.
        val response = if (block) {
            CallResponse.Builder()
                .setDisallowCall(true)
                .setRejectCall(true)
                .setSilenceCall(true)
                .setSkipCallLog(false)
                .setSkipNotification(true)
                .build()
        } else {
            CallResponse.Builder().build()
        }
        respondToCall(details, response)
    }

    private fun isEmergency(number: String): Boolean {
        // From Q on, the platform check decides. Older versions need an exact match against a
        // fixed list, so input with spaces or other formatting never matches.
        if (number.isBlank()) return false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return PhoneNumberUtils.isEmergencyNumber(number)
        return number in setOf("112", "911", "999", "000", "111", "08")
    }
}
