/*
 * Activity that reads a number from dial or view intents carrying a tel: URI and gives it to the
 * Compose UI as the initial dial value. The number is Compose state that is read inside
 * setContent. A later intent arriving through onNewIntent replaces it, and the content already set
 * recomposes with the new value.
 */
package com.brilevio.simplecall

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.brilevio.simplecall.ui.SimpleCallApp
import com.brilevio.simplecall.ui.theme.SimpleCallTheme

class MainActivity : ComponentActivity() {

    /** A number that arrived via ACTION_DIAL / ACTION_VIEW with a tel: URI. */
    private var dialNumber by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        dialNumber = parseNumber(intent)
        setContent {
            SimpleCallTheme {
                SimpleCallApp(initialDial = dialNumber)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        dialNumber = parseNumber(intent)
    }

    private fun parseNumber(intent: Intent?): String? {
        if (intent == null) return null
        if (intent.action != Intent.ACTION_DIAL && intent.action != Intent.ACTION_VIEW) return null
        if (intent.data?.scheme != "tel") return null
        return intent.data?.schemeSpecificPart?.removePrefix("//")?.trim()
    }

    companion object {
        const val EXTRA_IN_CALL = "in_call"
    }
}
