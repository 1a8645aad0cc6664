/*
 * Inserts a new contact as one ContactsContract batch: a raw contact with no account, then a
 * structured name row and a mobile phone row tied to it. The caller learns of failure only through
 * an exception.
 */
package com.brilevio.simplecall.data

import android.content.ContentProviderOperation
import android.content.Context
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts

object ContactWriter {
    /** Writes a raw contact with [name] and a mobile [phone]; throws when the write fails. */
    fun addContact(context: Context, name: String, phone: String) {
        // Both data inserts take RAW_CONTACT_ID by back reference to result 0, so the raw contact
        // insert must stay first in this list.
        val ops = arrayListOf(
            ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, null)
                .withValue(RawContacts.ACCOUNT_NAME, null)
                .build(),
            ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, name)
                .build(),
            ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                .withValue(Phone.NUMBER, phone)
                .withValue(Phone.TYPE, Phone.TYPE_MOBILE)
                .build(),
        )
        // Errors that applyBatch throws from the provider reach the caller unchanged.
        val results = context.contentResolver.applyBatch(ContactsContract.AUTHORITY, ops)
        // check throws IllegalStateException when fewer results came back than operations were
        // sent, or when any insert returned no uri.
        check(results.size == ops.size && results.all { it.uri != null }) { "Contact was not written" }
    }
}
