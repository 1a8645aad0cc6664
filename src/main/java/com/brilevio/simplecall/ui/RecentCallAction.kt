/*
 * Action with no arguments that dials a recent call by passing its number to onCall.
 */
package com.brilevio.simplecall.ui

import com.brilevio.simplecall.domain.RecentCall

internal class RecentCallAction(
    private val onCall: (String) -> Unit,
    private val call: RecentCall
) : () -> Unit {
    override fun invoke() {
        onCall(call.number)
    }
}
