/*
 * Keeps the call screening mode in a private SharedPreferences file under one key, saving the
 * enum's name and mapping it back to an entry on read.
 */
package com.brilevio.simplecall.data

import android.content.Context
import com.brilevio.simplecall.domain.ScreeningMode

/** Settings kept across restarts in SharedPreferences. */
class CallPrefs(context: Context) {
    private val prefs = context.getSharedPreferences("simplecall", Context.MODE_PRIVATE)

    /**
     * A missing key, or a stored name that matches no current entry, reads as OFF.
     */
    fun getScreeningMode(): ScreeningMode =
        ScreeningMode.entries.firstOrNull { it.name == prefs.getString(KEY_SCREENING, null) } ?: ScreeningMode.OFF

    fun setScreeningMode(mode: ScreeningMode) {
        prefs.edit().putString(KEY_SCREENING, mode.name).apply()
    }

    private companion object {
        const val KEY_SCREENING = "screening_mode"
    }
}
