/*
 * Holds one launchable chat option: package, label, icon and link.
 */
package com.brilevio.simplecall.messaging

import android.graphics.drawable.Drawable
import android.net.Uri

data class MessagingApp(
    val packageName: String,
    val label: String,
    val icon: Drawable,
    val uri: Uri,
)
