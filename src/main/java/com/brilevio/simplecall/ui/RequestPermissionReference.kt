/*
 * Function object with no arguments that starts the call permission request through the
 * CallPermissionState it holds.
 */
package com.brilevio.simplecall.ui

import com.brilevio.simplecall.ui.permission.CallPermissionState

internal class RequestPermissionReference(
    private val permissionState: CallPermissionState
) : () -> Unit {
    override fun invoke() {
        permissionState.request()
    }
}
