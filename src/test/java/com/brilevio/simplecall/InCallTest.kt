/*
 * Drives SimpleInCallService through its Telecom binder as the system would, and checks what the
 * app's screen shows. The adapter handed to the service is a dynamic proxy whose handler records
 * the name of each method it receives and returns null, so the test can assert which commands the
 * UI sent without a real Telecom. The call is added ringing, then updated to disconnected under
 * the same id, which must take the caller's name off the screen.
 */
package com.brilevio.simplecall

import android.content.Intent
import android.telecom.Call
import android.telecom.InCallService
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.android.internal.telecom.IInCallAdapter
import com.android.internal.telecom.IInCallService
import com.brilevio.simplecall.Fixtures.launch
import com.brilevio.simplecall.Fixtures.telecomCall
import com.brilevio.simplecall.call.SimpleInCallService
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class InCallTest {
    /**
     * An empty rule launches nothing itself; it inspects the Compose content of the activity that
     * launch() starts.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun inCallScreenShowsCallerAndDrivesCall() {
        launch()
        val service = Robolectric.buildService(SimpleInCallService::class.java).create().get()
        // Telecom binds the service, hands it an adapter (here one that records what is sent), then the call.
        val sent = mutableListOf<String>()
        val adapter = Proxy.newProxyInstance(IInCallAdapter::class.java.classLoader, arrayOf(IInCallAdapter::class.java)) { _, method, _ ->
            sent += method.name
            null
        } as IInCallAdapter
        val telecom = IInCallService.Stub.asInterface(service.onBind(Intent(InCallService.SERVICE_INTERFACE)))
        telecom.setInCallAdapter(adapter)
        telecom.addCall(telecomCall("5550001", Call.STATE_RINGING, contactName = "Ann"))
        compose.waitForText("Ann")
        compose.onNodeWithText("Incoming call").assertExists()

        compose.onNodeWithText("Answer").performClick()
        assertTrue("answerCall" in sent)
        compose.onNodeWithText("Mute").performClick()
        assertTrue("mute" in sent)
        compose.onNodeWithText("Mute").assertIsSelected()

        // Same number, and so the same call id as the added call, so this changes that call's
        // state rather than adding a second call.
        telecom.updateCall(telecomCall("5550001", Call.STATE_DISCONNECTED, contactName = "Ann"))
        compose.waitForText("Keypad")
        compose.onNodeWithText("Ann").assertDoesNotExist()
    }
}
