/*
 * Pairs a package and label with the account type that marks it.
 */
package com.brilevio.simplecall.messaging

internal data class Service(
    val packageName: String,
    val label: String,
    val accountType: String,
)
