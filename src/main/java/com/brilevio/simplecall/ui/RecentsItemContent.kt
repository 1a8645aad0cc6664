/*
 * Draws the recent-call row at a given index as a RecentRow whose dial action is bound to that
 * call.
 */
package com.brilevio.simplecall.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.brilevio.simplecall.domain.RecentCall

class RecentsItemContent(
    private val items: List<RecentCall>,
    private val onCall: (String) -> Unit
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val call = items[index]
        // The RecentCallAction is remembered with onCall and call as keys, so the row keeps the
        // same action object until one of them changes.
        RecentRow(
            call = call,
            onCall = remember(onCall, call) { RecentCallAction(onCall, call) }
        )
    }
}
