/*
 * Robolectric UI tests that drive the dialer through on-screen text and check the results on
 * shadows: outgoing calls that the Telecom shadow records, activities the app starts, and contacts
 * written to a stub provider. Before each test a StubContactsProvider is installed and contacts
 * read, contacts write and call permissions are granted; the call log permission is not, so
 * Recents stays behind its prompt.
 */
package com.brilevio.simplecall

import android.Manifest
import android.content.pm.PackageInfo
import android.graphics.drawable.ColorDrawable
import android.telecom.TelecomManager
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.brilevio.simplecall.Fixtures.app
import com.brilevio.simplecall.Fixtures.contact
import com.brilevio.simplecall.Fixtures.grant
import com.brilevio.simplecall.Fixtures.launch
import com.brilevio.simplecall.stubs.StubContactsProvider
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ActionsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Read anew on each use, so every assertion sees the Telecom shadow's current outgoing calls.
     */
    private val telecom get() = shadowOf(app.getSystemService(TelecomManager::class.java))

    @Before
    fun setUp() {
        StubContactsProvider.install()
        grant(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.CALL_PHONE)
    }

    @Test
    fun keypadTypesEditsAndCalls() {
        launch()
        // Tapping Call with an empty number must place no call.
        compose.onNodeWithText("Call").performClick()
        assertEquals(0, telecom.allOutgoingCalls.size)

        // hasClickAction picks the key over the number display, which can show the same text; 5,
        // 5, 9, Delete, 1, # leaves 551#.
        listOf("5", "5", "9", "Delete", "1", "#").forEach { compose.onNode(hasText(it) and hasClickAction()).performClick() }
        compose.onNodeWithText("551#").assertExists()
        compose.onNodeWithText("Clear").performClick()
        compose.onNodeWithText("551#").assertDoesNotExist()
        listOf("1", "2").forEach { compose.onNode(hasText(it) and hasClickAction()).performClick() }
        compose.onNodeWithText("Call").performClick()
        // The tel uri's scheme-specific part is the number exactly as typed.
        assertEquals("12", telecom.onlyOutgoingCall.address.schemeSpecificPart)
    }

    @Test
    fun contactActionsOfferSmsAndInstalledMessagingApp() {
        // The test expects a WhatsApp button once this package is installed with an icon and the
        // contact carries its account type.
        shadowOf(app.packageManager).apply {
            installPackage(PackageInfo().apply { packageName = "com.whatsapp" })
            setApplicationIcon("com.whatsapp", ColorDrawable())
        }
        contact("Ann", "+15550001111" to true, accountType = "com.whatsapp")
        launch()
        compose.onNodeWithText("Contacts").performClick()
        // The contact list loads after the tab opens, so the test waits for the row before tapping
        // it.
        compose.waitForText("Ann")
        compose.onNodeWithText("Ann").performClick()

        compose.onNodeWithText("SMS").performClick()
        // SMS starts an activity whose data carries the number as its scheme-specific part.
        assertEquals("+15550001111", shadowOf(app).nextStartedActivity.data!!.schemeSpecificPart)
        compose.onNodeWithText("WhatsApp").performClick()
        val chat = shadowOf(app).nextStartedActivity
        // The chat intent targets the package and a wa.me link holding the number's digits without
        // the plus.
        assertEquals("com.whatsapp" to "https://wa.me/15550001111", chat.`package` to chat.dataString)
        compose.onNodeWithText("Call").performClick()
        // Call in the dialog goes through placeCall to Telecom with the contact's number.
        assertEquals("+15550001111", telecom.onlyOutgoingCall.address.schemeSpecificPart)
    }

    @Test
    fun addedContactShowsInList() {
        launch()
        compose.onNodeWithText("Add contact").performClick()
        // hasSetTextAction picks the text field, whose label shows the same text.
        compose.onNode(hasSetTextAction() and hasText("Name")).performTextInput("Zoe")
        compose.onNode(hasSetTextAction() and hasText("Phone")).performTextInput("5550123")
        compose.onNodeWithText("Save").performClick()
        compose.onNodeWithText("Contacts").performClick()
        // The saved contact must come back through the provider read and list with its number.
        compose.waitForText("Zoe")
        compose.onNodeWithText("5550123").assertExists()
    }
}
