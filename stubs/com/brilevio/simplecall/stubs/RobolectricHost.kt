/*
 * main hands its first argument to start() through a system property, runs the class with
 * JUnitCore, prints each failure's trace and exits with 1 on failure or 0 on success. The activity
 * is found by resolving the intent within the app's own package.
 */
package com.brilevio.simplecall.stubs

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.system.exitProcess

/**
 * STAND-IN for the Android host, not part of the app: the README's start. Robolectric launches the
 * activity that the manifest names for the launcher intent, or for ACTION_DIAL tel:<number> when a
 * number is given, with StubContactsProvider registered; it prints the text on the screen and saves a
 * PNG of the window to target/simplecall.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RobolectricHost {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        StubContactsProvider.install()
        val context = ApplicationProvider.getApplicationContext<Context>()
        val number = System.getProperty(NUMBER).orEmpty()
        val intent = if (number.isBlank()) {
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        } else {
            Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number"))
        }.setPackage(context.packageName)
        val activity = context.packageManager.resolveActivity(intent, 0)?.activityInfo
            ?: error("The manifest names no activity for $intent")
        intent.setClassName(activity.packageName, activity.name)
        ActivityScenario.launch<Activity>(intent).use { scenario ->
            compose.waitForIdle()
            val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
                .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
            println("Screen of ${activity.name}:\n" + texts.joinToString("\n") { "  $it" })
            scenario.onActivity {
                val view = it.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                val png = File("target/simplecall.png")
                png.outputStream().use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) }
                println("Saved ${png.absolutePath}")
            }
        }
    }

    companion object {
        private const val NUMBER = "simplecall.number"

        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty(NUMBER, args.firstOrNull().orEmpty())
            val result = JUnitCore.runClasses(RobolectricHost::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
