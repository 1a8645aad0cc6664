package com.brilevio.simplecall.domain

/** One call log entry; type is a CallLog.Calls.TYPE value. */
data class RecentCall(
    val id: Long,
    val number: String,
    val name: String,
    val type: Int,
    val timestamp: Long,
    val durationSeconds: Long,
)
