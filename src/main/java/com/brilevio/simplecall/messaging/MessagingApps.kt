/*
 * Finds which chat apps can reach a contact and launches them or an SMS composer. available
 * resolves a contact id, collects the account types of that contact's raw contacts, turns the
 * number into E.164 digits, then keeps each known service whose account type is present and whose
 * package yields an icon. open and openSms start activities in a new task and show a toast when no
 * activity handles the intent. Lookup failures are caught by runCatching, so a failed step gives
 * an empty list instead of an exception.
 */
package com.brilevio.simplecall.messaging

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.net.Uri
import android.provider.ContactsContract
import android.telephony.PhoneNumberUtils
import android.telephony.TelephonyManager
import android.widget.Toast
import java.util.Locale

object MessagingApps {
    /**
     * A service is offered only when one of the contact's raw contacts has that account type; here
     * each account type equals its package name.
     */
    private val services = listOf(
        Service("com.whatsapp", "WhatsApp", "com.whatsapp"),
        Service("org.thoughtcrime.securesms", "Signal", "org.thoughtcrime.securesms"),
        Service("org.telegram.messenger", "Telegram", "org.telegram.messenger"),
    )

    fun available(
        context: Context,
        number: String,
        contactId: Long?,
    ): List<MessagingApp> {
        if (number.isBlank()) return emptyList()
        // A given contactId skips the phone lookup. A blank number or an unmatched number ends
        // with no apps.
        val resolvedId = contactId ?: lookupContactId(context, number) ?: return emptyList()
        val accountTypes = accountTypes(context, resolvedId)
        if (accountTypes.isEmpty()) return emptyList()
        val digits = digitsE164(context, number) ?: return emptyList()
        val pm = context.packageManager
        return services.mapNotNull { service ->
            if (service.accountType !in accountTypes) return@mapNotNull null
            // getApplicationIcon throws for a package that is not installed, so that service is
            // dropped.
            val icon = installedIcon(pm, service.packageName) ?: return@mapNotNull null
            MessagingApp(
                packageName = service.packageName,
                label = service.label,
                icon = icon,
                uri = when (service.packageName) {
                    "com.whatsapp" -> Uri.parse("https://wa.me/$digits")
                    "org.thoughtcrime.securesms" -> Uri.parse("https://signal.me/#p/+$digits")
                    else -> Uri.parse("tg://resolve?phone=$digits")
                }
            )
        }
    }

    fun open(
        context: Context,
        app: MessagingApp,
    ) {
        try {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, app.uri)
                    .setPackage(app.packageName)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (_: ActivityNotFoundException) {
            // Reached when the package no longer handles the link, for example after it was
            // uninstalled.
            Toast.makeText(context, "${app.label} is not available", Toast.LENGTH_SHORT).show()
        }
    }

    fun openSms(
        context: Context,
        number: String,
    ) {
        if (number.isBlank()) return
        val intent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("sms", number, null))
        val pm = context.packageManager
        // The hard-coded package is used only if it is installed. Otherwise the system picks any
        // handler of the sms: SENDTO intent.
        if (isInstalled(pm, "com.brilevio.simpletext")) {
            intent.setPackage("com.brilevio.simpletext")
        }
        try {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(context, "No messaging app found", Toast.LENGTH_SHORT).show()
        }
    }

    private fun accountTypes(
        context: Context,
        contactId: Long,
    ): Set<String> {
        val result = mutableSetOf<String>()
        // Any query exception, such as a denied contacts permission, leaves the set empty, and
        // available then returns no apps.
        runCatching {
            context.contentResolver.query(
                ContactsContract.RawContacts.CONTENT_URI,
                arrayOf(ContactsContract.RawContacts.ACCOUNT_TYPE),
                "${ContactsContract.RawContacts.CONTACT_ID} = ?",
                arrayOf(contactId.toString()),
                null,
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    // Raw contacts with no account type give null and are skipped.
                    cursor.getString(0)?.let(result::add)
                }
            }
        }
        return result
    }

    private fun lookupContactId(
        context: Context,
        number: String,
    ): Long? = runCatching {
        // Returns the _ID of the first contact that PhoneLookup matches. It returns null when
        // there is no row, no cursor or an exception.
        context.contentResolver.query(
            Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number)
            ),
            arrayOf(ContactsContract.PhoneLookup._ID),
            null,
            null,
            null,
        )?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getLong(0) else null
        }
    }.getOrNull()

    private fun installedIcon(
        pm: PackageManager,
        packageName: String,
    ): Drawable? = runCatching { pm.getApplicationIcon(packageName) }.getOrNull()

    private fun isInstalled(
        pm: PackageManager,
        packageName: String,
    ): Boolean = runCatching { pm.getApplicationInfo(packageName, 0) }.isSuccess

    // Digits of the number in E.164 form, using the network country (or the locale's) as region.
    private fun digitsE164(
        context: Context,
        number: String,
    ): String? {
        // Uses the network country when present and not blank. If that is missing, blank or
        // throws, the default locale's country is used.
        val region = runCatching {
            context.getSystemService(TelephonyManager::class.java)
                ?.networkCountryIso
                ?.takeIf(String::isNotBlank)
        }.getOrNull() ?: Locale.getDefault().country
        // formatNumberToE164 can return null or throw when the number does not parse for the
        // region. The raw number is then used instead.
        val e164 = runCatching {
            PhoneNumberUtils.formatNumberToE164(number, region.uppercase(Locale.US))
        }.getOrNull() ?: number
        // Removes the plus sign and separators. A number with no digits gives null, and available
        // then returns no apps.
        return e164.filter(Char::isDigit).takeIf(String::isNotEmpty)
    }
}
