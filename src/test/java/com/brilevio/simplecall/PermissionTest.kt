/*
 * Checks the permission prompt on the contacts tab: without READ_CONTACTS the row stays hidden,
 * and after access is granted through the prompt the list loads. The test plays the system's part:
 * it reads the request the prompt made from the activity's shadow, grants exactly those
 * permissions on the application, and then delivers onRequestPermissionsResult with every entry
 * granted.
 */
package com.brilevio.simplecall

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.brilevio.simplecall.Fixtures.contact
import com.brilevio.simplecall.Fixtures.grant
import com.brilevio.simplecall.Fixtures.launch
import com.brilevio.simplecall.stubs.StubContactsProvider
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun promptRequestsAccessThenListLoads() {
        StubContactsProvider.install()
        // The row exists in the provider, yet no permission has been granted, so the screen must
        // not show it.
        contact("Ann", "5550001" to true)
        val activity = launch().get()
        compose.onNodeWithText("Contacts").performClick()
        compose.onNodeWithText("Ann").assertDoesNotExist()

        compose.onNodeWithText("Grant access").performClick()
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(Manifest.permission.READ_CONTACTS in request.requestedPermissions)
        grant(*request.requestedPermissions)
        activity.onRequestPermissionsResult(
            request.requestCode,
            request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED },
        )
        compose.waitForText("Ann")
        compose.onNodeWithText("Grant access").assertDoesNotExist()
    }
}
