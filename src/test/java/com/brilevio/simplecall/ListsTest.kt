/*
 * Checks the recents, contacts and favorites lists against rows written through Fixtures, and
 * checks CallRepository's filtering on its own. Before each test, setUp registers
 * StubContactsProvider and grants the contacts, call-log and call-phone permissions, so the lists
 * load without a prompt. Each test writes its rows before launch() so that the first load already
 * sees them.
 */
package com.brilevio.simplecall

import android.Manifest
import android.provider.CallLog
import android.telecom.TelecomManager
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import com.brilevio.simplecall.Fixtures.call
import com.brilevio.simplecall.Fixtures.contact
import com.brilevio.simplecall.Fixtures.grant
import com.brilevio.simplecall.Fixtures.launch
import com.brilevio.simplecall.data.CallRepository
import com.brilevio.simplecall.stubs.StubContactsProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ListsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() {
        // Must come before any Fixtures.contact or Fixtures.call, since those inserts go to
        // whatever provider is registered when they run.
        StubContactsProvider.install()
        grant(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG, Manifest.permission.CALL_PHONE)
    }

    /**
     * Top edge of the single node showing this text, in root coordinates, where a smaller value is
     * higher on screen; it throws if no node or more than one node shows the text.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun recentsNewestFirstAndTapCalls() {
        call("5550001", "Ann", CallLog.Calls.INCOMING_TYPE, date = 1_000)
        call("5550002", null, CallLog.Calls.MISSED_TYPE, date = 2_000)
        launch()
        compose.onNodeWithText("Recents").performClick()
        compose.waitForText("Ann")
        // Newest first: the missed call at date 2000 must sit above Ann's call at 1000, and the
        // unnamed call is shown by its number.
        assertTrue(top("5550002") < top("Ann"))
        compose.onNodeWithText("Incoming", substring = true).assertExists()

        compose.onNodeWithText("Ann").performClick()
        val telecom = shadowOf(Fixtures.app.getSystemService(TelecomManager::class.java))
        // The tap places a call through TelecomManager, whose shadow records it; the address is
        // the row's number as a tel: URI.
        assertEquals("tel:5550001", telecom.lastOutgoingCall.address.toString())
    }

    @Test
    fun contactsUnderLettersSearchStripAndStar() {
        val names = listOf("Ann", "Bea", "Cal", "Dan", "Eve", "Fay", "Gus", "Hal", "Ivy", "Jay")
        // Numbers are "55500" plus the index, so Ann gets 555000, Bea 555001 and Cal 555002, each
        // marked primary.
        names.forEachIndexed { i, name -> contact(name, "55500$i" to true) }
        launch()
        compose.onNodeWithText("Contacts").performClick()
        compose.waitForText("Ann")
        // The header and the strip's letter.
        compose.onAllNodesWithText("A").assertCountEquals(2)
        // Ten contacts are expected to overflow the first screen, so Jay's row is not composed
        // yet.
        compose.onNodeWithText("Jay").assertDoesNotExist()

        // The strip's J jumps to J's header.
        compose.onNodeWithText("J").performClick()
        compose.onNodeWithText("Jay").assertExists()

        // The search field is the node with a set-text action; 555001 is exactly Bea's number and
        // does not match Cal's 555002.
        compose.onNode(hasSetTextAction()).performTextInput("555001")
        compose.onNodeWithText("Bea").assertExists()
        compose.onNodeWithText("Cal").assertDoesNotExist()

        // After filtering, only Bea's row shows an empty star, so exactly one node matches; the
        // filled star appears only once the update completes, hence the wait.
        compose.onNodeWithText("☆").performClick()
        compose.waitForText("★")
    }

    @Test
    fun favoritesShowStarredAndUnstar() {
        contact("Zed", "5550009" to false, starred = true)
        contact("Amy", "5550008" to false)
        launch()
        compose.onNodeWithText("Favorites").performClick()
        compose.waitForText("Zed")
        compose.onNodeWithText("Amy").assertDoesNotExist()

        // Zed's is the only filled star; after unstarring, the wait ends once no node shows Zed.
        compose.onNodeWithText("★").performClick()
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Zed")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun repositoryKeepsPrimaryNumberDropsNumberlessAndBlankCalls() = runBlocking {
        // Pat's second number is the primary one, and the expected result keeps it over the first.
        contact("Pat", "5550100" to false, "5550101" to true)
        // A contact with no phone is expected to be left out of the loaded contacts.
        contact("Nobody")
        // A call whose number is only a space is expected to be dropped from the recents.
        call(" ", "Blank", CallLog.Calls.INCOMING_TYPE, date = 5)
        // An empty cached name is expected to fall back to the number, giving the pair ("5550102",
        // "5550102").
        call("5550102", "", CallLog.Calls.OUTGOING_TYPE, date = 4)
        val repository = CallRepository(Fixtures.app)

        val contacts = repository.loadContacts()
        assertEquals(listOf("Pat" to "5550101"), contacts.map { it.name to it.number })
        val recents = repository.loadRecents()
        assertEquals(listOf("5550102" to "5550102"), recents.map { it.number to it.name })
    }
}
