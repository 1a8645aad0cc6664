/*
 * Keeps all tables and views in one in-memory SQLite database made in onCreate; query, update and
 * delete map each URI to a table or view through the shared UriMatcher, while insert also creates
 * a contacts_base row for each raw contact and copies a StructuredName value into its
 * display_name.
 */
package com.brilevio.simplecall.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.CallLog
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.telephony.PhoneNumberUtils
import org.robolectric.Robolectric

/**
 * STAND-IN, not part of the app: Robolectric has no contacts or call-log provider, so this small
 * SQLite-backed ContentProvider takes the place of Android's (authorities com.android.contacts and
 * call_log). It answers the queries, updates and batch inserts that the app makes, honouring
 * projection, selection with its arguments and sort order. It holds only the rows that a run puts in;
 * each raw contact is its own contact.
 */
class StubContactsProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE raw_contacts(_id INTEGER PRIMARY KEY, contact_id INTEGER, account_type TEXT, account_name TEXT)")
        db.execSQL("CREATE TABLE contacts_base(_id INTEGER PRIMARY KEY, lookup TEXT, display_name TEXT, starred INTEGER NOT NULL DEFAULT 0, photo_thumb_uri TEXT)")
        db.execSQL("CREATE TABLE data(_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 INTEGER, is_primary INTEGER NOT NULL DEFAULT 0)")
        db.execSQL("CREATE VIEW phones AS SELECT d._id, r.contact_id, d.data1, d.data2, d.is_primary FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id WHERE d.mimetype = '${Phone.CONTENT_ITEM_TYPE}'")
        // sort_key is the display name verbatim here, whereas Android's provider derives it with
        // locale rules.
        db.execSQL("CREATE VIEW contacts AS SELECT c.*, c.display_name AS sort_key, EXISTS(SELECT 1 FROM phones p WHERE p.contact_id = c._id) AS has_phone_number FROM contacts_base c")
        db.execSQL("CREATE TABLE calls(_id INTEGER PRIMARY KEY, number TEXT, name TEXT, type INTEGER, date INTEGER, duration INTEGER)")
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor =
        when (matcher.match(uri)) {
            PHONE_LOOKUP -> {
                // Contacts that have a phone number equal to the one in the path.
                val number = uri.lastPathSegment.orEmpty()
                val ids = mutableListOf<String>()
                db.query("phones", arrayOf("contact_id", "data1"), null, null, null, null, null).use { c ->
                    while (c.moveToNext()) if (PhoneNumberUtils.compare(c.getString(1), number)) ids += c.getString(0)
                }
                db.query("contacts", projection, "_id IN (${ids.joinToString { "?" }})", ids.toTypedArray(), null, null, sortOrder)
            }
            else -> db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder)
        }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val row = ContentValues(values ?: ContentValues())
        when (matcher.match(uri)) {
            RAW_CONTACTS -> {
                val contactId = db.insertOrThrow("contacts_base", null, ContentValues().apply { put("starred", 0) })
                db.update("contacts_base", ContentValues().apply { put("lookup", "stub-$contactId") }, "_id = ?", arrayOf("$contactId"))
                row.put("contact_id", contactId)
            }
            DATA -> if (row.getAsString("mimetype") == StructuredName.CONTENT_ITEM_TYPE) {
                db.execSQL(
                    "UPDATE contacts_base SET display_name = ? WHERE _id = (SELECT contact_id FROM raw_contacts WHERE _id = ?)",
                    arrayOf(row.getAsString("data1"), row.getAsString("raw_contact_id")),
                )
            }
        }
        val id = db.insertOrThrow(table(uri), null, row)
        return ContentUris.withAppendedId(uri, id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
        when (matcher.match(uri)) {
            CONTACT -> db.update("contacts_base", values, "_id = ?", arrayOf(uri.lastPathSegment))
            else -> db.update(table(uri), values, selection, selectionArgs)
        }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int =
        db.delete(table(uri), selection, selectionArgs)

    /**
     * Gives null for every URI here, whereas Android's contacts provider returns a MIME type for
     * the URIs it serves.
     */
    override fun getType(uri: Uri): String? = null

    private fun table(uri: Uri): String = when (matcher.match(uri)) {
        CONTACTS, CONTACT -> "contacts"
        RAW_CONTACTS -> "raw_contacts"
        DATA -> "data"
        PHONES -> "phones"
        CALLS -> "calls"
        else -> throw IllegalArgumentException("Not served by the stand-in: $uri")
    }

    companion object {
        private const val CONTACTS = 1
        private const val CONTACT = 2
        private const val RAW_CONTACTS = 3
        private const val DATA = 4
        private const val PHONES = 5
        private const val PHONE_LOOKUP = 6
        private const val CALLS = 7

        private val matcher = UriMatcher(UriMatcher.NO_MATCH).apply {
            addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS)
            addURI(ContactsContract.AUTHORITY, "contacts/#", CONTACT)
            addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS)
            addURI(ContactsContract.AUTHORITY, "data", DATA)
            addURI(ContactsContract.AUTHORITY, "data/phones", PHONES)
            addURI(ContactsContract.AUTHORITY, "phone_lookup/*", PHONE_LOOKUP)
            addURI(CallLog.AUTHORITY, "calls", CALLS)
        }

        /** Registers the stand-in under both authorities; Robolectric's content resolver then reaches it. */
        fun install() {
            Robolectric.setupContentProvider(StubContactsProvider::class.java, ContactsContract.AUTHORITY)
            Robolectric.setupContentProvider(StubContactsProvider::class.java, CallLog.AUTHORITY)
        }
    }
}
