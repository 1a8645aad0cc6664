/*
 * Process-wide singleton that holds the one tracked call and the InCallService serving it, and
 * exposes a StateFlow snapshot of that call for the UI. The service calls attach and detach as
 * calls come and go. Telecom callbacks and the mute and speaker toggles re-run publish, which
 * rebuilds the snapshot from the call's details. A null state means no call is tracked.
 */
package com.brilevio.simplecall.call

import android.os.Handler
import android.os.Looper
import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.InCallService
import android.telecom.VideoProfile
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Bridges SimpleInCallService (telecom side) with the Compose UI (process side).
 * Not a persisted call log — just the live state of the current call.
 */
object CallController {

    private var service: InCallService? = null
    private var call: Call? = null
    /**
     * These are local flags, reset on each attach and flipped without reading the real audio
     * state.
     */
    private var muted: Boolean = false
    private var speaker: Boolean = false

    private val _state = MutableStateFlow<CallUi?>(null)
    val state: StateFlow<CallUi?> = _state.asStateFlow()

    private val callback = object : Call.Callback() {
        override fun onStateChanged(call: Call, state: Int) = publish()
        override fun onDetailsChanged(call: Call, details: Call.Details) = publish()
    }

    internal fun serviceAttached(service: InCallService) {
        this.service = service
    }

    internal fun serviceDetached() {
        service = null
    }

    internal fun attach(service: InCallService, call: Call) {
        this.service = service
        this.call = call
        muted = false
        speaker = false
        // Callbacks are posted on the main looper. A failed registration is swallowed, and the
        // call still gets the single snapshot from the publish below.
        runCatching { call.registerCallback(callback, Handler(Looper.getMainLooper())) }
        publish()
    }

    internal fun detach(call: Call) {
        // The identity check stops the removal of some other call from clearing the one being
        // shown.
        if (this.call === call) {
            runCatching { call.unregisterCallback(callback) }
            this.call = null
            _state.value = null
        }
    }

    fun answer() {
        call?.answer(VideoProfile.STATE_AUDIO_ONLY)
    }

    fun reject() {
        call?.reject(false, null)
    }

    fun hangup() {
        call?.disconnect()
    }

    fun toggleMute(): Boolean {
        muted = !muted
        // With no service attached, only the local flag changes, but it is still published.
        service?.setMuted(muted)
        publish()
        return muted
    }

    fun toggleSpeaker(): Boolean {
        speaker = !speaker
        val route = if (speaker) CallAudioState.ROUTE_SPEAKER else CallAudioState.ROUTE_EARPIECE
        service?.setAudioRoute(route)
        publish()
        return speaker
    }

    private fun publish() {
        // Does nothing without a call. The name falls back from contact name to caller name to the
        // raw number, skipping blank values, so a call with neither name shows "5551234" as its
        // name.
        val c = call ?: return
        val details = c.details
        val number = details.handle?.schemeSpecificPart.orEmpty()
        val name = details.contactDisplayName?.takeIf { it.isNotBlank() }
            ?: details.callerDisplayName?.takeIf { it.isNotBlank() }
            ?: number
        _state.value = CallUi(
            number = number,
            name = name,
            state = c.state,
            muted = muted,
            speaker = speaker,
        )
    }
}
