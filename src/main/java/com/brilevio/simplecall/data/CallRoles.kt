/*
 * Reports whether this app holds the dialer or call screening role through RoleManager; a missing
 * RoleManager service counts as not held.
 */
package com.brilevio.simplecall.data

import android.app.role.RoleManager
import android.content.Context

object CallRoles {
    fun isDefaultDialer(context: Context): Boolean = held(context, RoleManager.ROLE_DIALER)
    fun isCallScreener(context: Context): Boolean = held(context, RoleManager.ROLE_CALL_SCREENING)

    private fun held(context: Context, role: String): Boolean =
        context.getSystemService(RoleManager::class.java)?.isRoleHeld(role) == true
}
