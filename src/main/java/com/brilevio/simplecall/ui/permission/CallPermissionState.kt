package com.brilevio.simplecall.ui.permission

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember

/** Asks for the permissions that the dialer's tabs, calls and contact writes need. */
class CallPermissionState(
    private val launcher: ActivityResultLauncher<Array<String>>,
    private val answered: MutableIntState,
) {
    /** Counts the answers to [request]: read it where the permissions are checked, so they are checked again. */
    val answers: Int get() = answered.intValue

    fun request() {
        launcher.launch(PERMISSIONS)
    }

    companion object {
        val PERMISSIONS = arrayOf(
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.CALL_PHONE,
        )
    }
}

/** [onAnswer] runs each time the user has answered the request. */
@Composable
fun rememberCallPermissionState(onAnswer: () -> Unit): CallPermissionState {
    val answered = remember { mutableIntStateOf(0) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        answered.intValue++
        onAnswer()
    }
    return remember(launcher) { CallPermissionState(launcher, answered) }
}
