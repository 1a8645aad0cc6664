/*
 * Robolectric checks of launch: the app theme and four tabs with Keypad selected, and tel numbers
 * from ACTION_DIAL or a later ACTION_VIEW reaching the keypad with spaces, brackets and dashes
 * stripped and a leading plus kept.
 */
package com.brilevio.simplecall

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.brilevio.simplecall.Fixtures.launch
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun launcherOpensDialerWithFourTabs() {
        // get() returns the launched activity, whose application info carries the manifest theme.
        val activity = launch().get()
        assertEquals(R.style.Theme_SimpleCall, activity.applicationInfo.theme)
        listOf("Keypad", "Favorites", "Recents", "Contacts").forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithText("Keypad").assertIsSelected()
    }

    @Test
    fun telNumbersReachKeypadSanitised() {
        val controller = launch(Intent(Intent.ACTION_DIAL, Uri.parse("tel:(555) 123-4567")))
        compose.onNodeWithText("5551234567").assertExists()

        compose.onNodeWithText("Contacts").performClick()
        // A new intent while Contacts is open must replace the number and select Keypad again.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("tel:+1 555-000-1111")))
        compose.onNodeWithText("+15550001111").assertExists()
        compose.onNodeWithText("Keypad").assertIsSelected()
    }
}
