/*
 * Telecom in-call service that registers itself with CallController while it is alive and forwards
 * each added or removed call to it.
 */
package com.brilevio.simplecall.call

import android.content.Intent
import android.telecom.Call
import android.telecom.InCallService
import com.brilevio.simplecall.MainActivity

/**
 * Telecom call-handling service. Hands calls to CallController and brings
 * MainActivity to the front when a call is added.
 */
class SimpleInCallService : InCallService() {

    override fun onCreate() {
        super.onCreate()
        CallController.serviceAttached(this)
    }

    override fun onCallAdded(call: Call) {
        super.onCallAdded(call)
        CallController.attach(this, call)
        // NEW_TASK is required to start an activity from a service. SINGLE_TOP with CLEAR_TOP
        // reuses an existing MainActivity through onNewIntent, where this action-less intent sets
        // the dial number to null.
        val intent = Intent(this, MainActivity::class.java)
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
            )
            .putExtra(MainActivity.EXTRA_IN_CALL, true)
        startActivity(intent)
    }

    override fun onCallRemoved(call: Call) {
        super.onCallRemoved(call)
        CallController.detach(call)
    }

    override fun onDestroy() {
        CallController.serviceDetached()
        super.onDestroy()
    }
}
