/*
 * Checks whether the app currently holds READ_CONTACTS or READ_CALL_LOG by comparing
 * checkSelfPermission with PERMISSION_GRANTED; nothing here asks the user for either permission.
 */
package com.brilevio.simplecall.data

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

object CallPermissions {
    fun canReadContacts(context: Context): Boolean = granted(context, Manifest.permission.READ_CONTACTS)
    fun canReadCallLog(context: Context): Boolean = granted(context, Manifest.permission.READ_CALL_LOG)

    private fun granted(context: Context, permission: String): Boolean =
        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
}
