/*
 * Supplies the shared setup for the Robolectric tests: permission grants on the shadow
 * application, a launched MainActivity, and contact and call-log rows written through the
 * application's content resolver, so the rows reach whichever provider is registered for those
 * authorities at that moment. contact() works in a fixed order: it inserts a raw contact, then
 * name and phone data rows keyed by that raw id, then reads back the contact id the provider
 * assigned, and only then stars the contact. telecomCall builds the ParcelableCall values that
 * tests pass to the in-call and screening services, using the number as the call id.
 */
package com.brilevio.simplecall

import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.telecom.ParcelableCall
import android.provider.CallLog
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import android.app.Application

/** Rows put into StubContactsProvider through the content resolver, as a device's providers would hold them. */
object Fixtures {
    /**
     * A getter, so every access asks ApplicationProvider again and gets the application of the
     * running test rather than one kept from an earlier test.
     */
    val app: Application get() = ApplicationProvider.getApplicationContext()

    /**
     * Grants on the application's shadow, so permission checks made through the app context pass
     * for the listed permissions.
     */
    fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    /**
     * setup() takes the activity through create, start, post-create, resume and visible, so the
     * returned controller holds a resumed activity whose Compose content a test rule can find.
     */
    fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    /** Adds a contact; each phone is a number and whether it is primary. Returns the contact id. */
    fun contact(name: String, vararg phones: Pair<String, Boolean>, starred: Boolean = false, accountType: String? = null): Long {
        val resolver = app.contentResolver
        // The insert returns the new row's URI and parseId reads the id at its end; the !! fails
        // at once if the provider gives back null.
        val rawId = ContentUris.parseId(
            resolver.insert(RawContacts.CONTENT_URI, ContentValues().apply { put(RawContacts.ACCOUNT_TYPE, accountType) })!!,
        )
        // Local helper that closes over rawId, so every data row it writes belongs to this raw
        // contact; DATA1 carries the value for the name row and the phone rows alike.
        fun data(mime: String, value: String, primary: Boolean = false) = resolver.insert(
            Data.CONTENT_URI,
            ContentValues().apply {
                put(Data.RAW_CONTACT_ID, rawId)
                put(Data.MIMETYPE, mime)
                put(Data.DATA1, value)
                put(Data.IS_PRIMARY, if (primary) 1 else 0)
            },
        )
        data(StructuredName.CONTENT_ITEM_TYPE, name)
        // A contact made with no phones gets only its name row, as with contact("Nobody") in
        // ListsTest.
        phones.forEach { (number, primary) -> data(Phone.CONTENT_ITEM_TYPE, number, primary) }
        // Reads contact_id from the raw contact just inserted, so the provider must have filled
        // that column during the raw-contact insert.
        val contactId = resolver.query(RawContacts.CONTENT_URI, arrayOf(RawContacts.CONTACT_ID), "_id = ?", arrayOf("$rawId"), null)!!
            .use { it.moveToFirst(); it.getLong(0) }
        if (starred) {
            // Starring goes through the contact's own URI built from contactId, not from the raw
            // id.
            resolver.update(
                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId),
                ContentValues().apply { put(ContactsContract.Contacts.STARRED, 1) }, null, null,
            )
        }
        return contactId
    }

    /** A call as Telecom hands it to the app's services. */
    fun telecomCall(number: String, state: Int, contactName: String? = null): ParcelableCall =
        ParcelableCall.ParcelableCallBuilder().setId(number).setState(state).setContactDisplayName(contactName)
            .setHandle(Uri.fromParts("tel", number, null)).setChildCallIds(emptyList())
            .setConferenceableCallIds(emptyList()).setCannedSmsResponses(emptyList()).createParcelableCall()

    /**
     * Writes one call-log row: date goes straight into DATE, a null name is stored as a null
     * CACHED_NAME, and the duration is 60 for every row.
     */
    fun call(number: String, name: String?, type: Int, date: Long) {
        app.contentResolver.insert(
            CallLog.Calls.CONTENT_URI,
            ContentValues().apply {
                put(CallLog.Calls.NUMBER, number)
                put(CallLog.Calls.CACHED_NAME, name)
                put(CallLog.Calls.TYPE, type)
                put(CallLog.Calls.DATE, date)
                put(CallLog.Calls.DURATION, 60)
            },
        )
    }
}

/** Waits for the lists that load off the main thread. */
fun ComposeTestRule.waitForText(text: String) =
    waitUntil(5_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
