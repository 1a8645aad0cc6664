/*
 * Covers call screening at three levels: the settings screen, SimpleCallScreeningService, and the
 * shouldBlock rule on its own. The settings test sets the roles held on the shadow RoleManager,
 * then checks that the screen reads them again after a pause and resume, and that the chosen
 * ScreeningMode outlives the activity. The service test stores BLOCK_UNKNOWN through CallPrefs,
 * screens a known and an unknown ringing number, and reads the response the shadow service
 * recorded for each.
 */
package com.brilevio.simplecall

import android.Manifest
import android.app.role.RoleManager
import android.telecom.Call
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.brilevio.simplecall.Fixtures.app
import com.brilevio.simplecall.Fixtures.contact
import com.brilevio.simplecall.Fixtures.grant
import com.brilevio.simplecall.Fixtures.launch
import com.brilevio.simplecall.Fixtures.telecomCall
import com.brilevio.simplecall.call.SimpleCallScreeningService
import com.brilevio.simplecall.data.CallPrefs
import com.brilevio.simplecall.domain.ScreeningMode
import com.brilevio.simplecall.domain.shouldBlock
import com.brilevio.simplecall.stubs.StubContactsProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCallScreeningService

@RunWith(RobolectricTestRunner::class)
class ScreeningTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun settingsKeepModeAndShowRoles() {
        val roles = shadowOf(app.getSystemService(RoleManager::class.java))
        // Only the dialer role is held at launch, so settings must report dialer yes and screener
        // no.
        roles.addHeldRole(RoleManager.ROLE_DIALER)
        val first = launch()
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("Default dialer: yes").assertExists()
        compose.onNodeWithText("Call screener: no").assertExists()
        compose.onNodeWithText("Request").performClick()
        // Request starts the role request for a result, and the shadow activity records that
        // intent.
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, shadowOf(first.get()).nextStartedActivityForResult.intent.action)

        roles.addHeldRole(RoleManager.ROLE_CALL_SCREENING)
        // The screener role is added after launch; pausing and resuming gives the screen its
        // chance to read the roles again.
        first.pause().resume()
        compose.onNodeWithText("Call screener: yes").assertExists()

        compose.onNodeWithText(ScreeningMode.BLOCK_UNKNOWN.label).performClick()
        // Destroying the activity and launching a new one means the selected mode shown afterwards
        // must come from stored settings, not from the old activity's state.
        first.pause().stop().destroy()
        launch()
        compose.onNodeWithText("Settings").performClick()
        compose.onNode(isSelectable() and hasText(ScreeningMode.BLOCK_UNKNOWN.label)).assertIsSelected()
    }

    @Test
    fun screeningServiceBlocksUnknownCallersOnly() {
        StubContactsProvider.install()
        grant(Manifest.permission.READ_CONTACTS)
        // Stored with dashes, while the ringing call uses 5550001, so the lookup must match
        // numbers regardless of separators, as the provider's PhoneNumberUtils.compare does.
        contact("Ann", "555-0001" to true)
        // Stored before the service is created, so the mode is in place when a call is screened.
        CallPrefs(app).setScreeningMode(ScreeningMode.BLOCK_UNKNOWN)
        val service = Robolectric.buildService(SimpleCallScreeningService::class.java).create().get()
        fun disallowed(number: String): Boolean {
            service.onScreenCall(Call.Details.createFromParcelableCall(telecomCall(number, Call.STATE_RINGING)))
            // Read right after onScreenCall returns, so the service must respond before returning;
            // each respondToCall replaces the previously recorded response.
            return Shadow.extract<ShadowCallScreeningService>(service).lastRespondToCallInput.get().callResponse.disallowCall
        }
        assertFalse(disallowed("5550001"))
        assertTrue(disallowed("5550999"))
    }

    @Test
    fun shouldBlockByModeContactStarAndEmergency() {
        assertFalse(shouldBlock(ScreeningMode.OFF, inContacts = false, starred = false, isEmergency = false))
        assertTrue(shouldBlock(ScreeningMode.BLOCK_UNKNOWN, inContacts = false, starred = false, isEmergency = false))
        assertFalse(shouldBlock(ScreeningMode.BLOCK_UNKNOWN, inContacts = true, starred = false, isEmergency = false))
        // FAVORITES_ONLY blocks a known contact who is not starred.
        assertTrue(shouldBlock(ScreeningMode.FAVORITES_ONLY, inContacts = true, starred = false, isEmergency = false))
        assertFalse(shouldBlock(ScreeningMode.FAVORITES_ONLY, inContacts = true, starred = true, isEmergency = false))
        // Emergency calls are never blocked, in any mode, even from unknown numbers.
        ScreeningMode.entries.forEach { assertFalse(shouldBlock(it, inContacts = false, starred = false, isEmergency = true)) }
    }
}
