/*
 * Reads contacts, recent calls and single-number lookups through the Android ContentResolver, and
 * writes a contact's starred flag. The suspend methods move their provider work onto
 * Dispatchers.IO, while phoneLookup runs on the caller's thread. Each reader checks a
 * CallPermissions gate first and returns an empty list or null when it is denied. Exceptions
 * thrown by queries are caught by runCatching, so callers get partial or empty results rather than
 * a crash. loadContacts joins two queries in memory: one for contacts, then one for phone rows
 * that supplies each contact's first usable number.
 */
package com.brilevio.simplecall.data

import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.CallLog
import android.provider.ContactsContract
import com.brilevio.simplecall.domain.ContactEntry
import com.brilevio.simplecall.domain.RecentCall
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CallRepository(private val context: Context) {
    private val resolver = context.contentResolver

    /**
     * Returns only contacts that have a non-blank phone number, sorted by lowercase display name.
     * If the phone query fails, every row keeps a null number, so the result is empty.
     */
    suspend fun loadContacts(): List<ContactEntry> = withContext(Dispatchers.IO) {
        if (!CallPermissions.canReadContacts(context)) return@withContext emptyList()

        // Contact row collected before its first usable phone number is known.
        data class Row(
            val contactId: Long,
            val lookupKey: String,
            val name: String,
            val starred: Boolean,
            val photo: String?,
            var number: String? = null,
        )

        // Keyed by contact id so that phone rows can find their contact quickly. Insertion order
        // follows the provider's sort key, but the final sort replaces that order.
        val rows = linkedMapOf<Long, Row>()

        runCatching {
            resolver.query(
                ContactsContract.Contacts.CONTENT_URI,
                arrayOf(
                    ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.LOOKUP_KEY,
                    ContactsContract.Contacts.DISPLAY_NAME_PRIMARY,
                    ContactsContract.Contacts.STARRED,
                    ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
                ),
                "${ContactsContract.Contacts.HAS_PHONE_NUMBER} = 1",
                null,
                "${ContactsContract.Contacts.SORT_KEY_PRIMARY} ASC",
            )?.use { cursor ->
                val idIndex = 0
                // These fixed indexes follow the order of the projection array, so reordering the
                // projection means updating them too.
                val lookupIndex = 1
                val nameIndex = 2
                val starredIndex = 3
                val photoIndex = 4
                while (cursor.moveToNext()) {
                    val id = cursor.getLong(idIndex)
                    rows[id] = Row(
                        contactId = id,
                        lookupKey = cursor.getString(lookupIndex).orEmpty(),
                        name = cursor.getString(nameIndex).orEmpty().ifBlank { "(No name)" },
                        starred = cursor.getInt(starredIndex) == 1,
                        photo = cursor.getString(photoIndex),
                    )
                }
            }

            // Primary numbers sort first, then lower data row ids, so the first non-blank number
            // seen for a contact is its primary one if that is non-blank.
            resolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                arrayOf(
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.IS_PRIMARY,
                ),
                null,
                null,
                "${ContactsContract.CommonDataKinds.Phone.IS_PRIMARY} DESC, ${ContactsContract.Data._ID} ASC",
            )?.use { cursor ->
                val contactIndex = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)
                val numberIndex = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER)
                while (cursor.moveToNext()) {
                    val id = cursor.getLong(contactIndex)
                    // Phone rows for ids missing from the map are skipped. Once a number is set,
                    // later rows are ignored, and a blank number stays null so the next row can
                    // fill it.
                    rows[id]?.let { row ->
                        if (row.number == null) row.number = cursor.getString(numberIndex)?.takeIf(String::isNotBlank)
                    }
                }
            }
        }

        // Sorting on the lowercase name ignores case: "bob" and "Alice" come out as Alice, then
        // bob.
        rows.values
            .mapNotNull { row ->
                row.number?.let {
                    ContactEntry(
                        contactId = row.contactId,
                        lookupKey = row.lookupKey,
                        name = row.name,
                        number = it,
                        starred = row.starred,
                        photoThumbnailUri = row.photo,
                    )
                }
            }
            .sortedBy { contact -> contact.name.lowercase() }
    }

    /**
     * Returns up to 250 call log entries, newest first.
     */
    suspend fun loadRecents(): List<RecentCall> = withContext(Dispatchers.IO) {
        if (!CallPermissions.canReadCallLog(context)) return@withContext emptyList()
        val out = mutableListOf<RecentCall>()
        runCatching {
            resolver.query(
                CallLog.Calls.CONTENT_URI,
                arrayOf(
                    CallLog.Calls._ID,
                    CallLog.Calls.NUMBER,
                    CallLog.Calls.CACHED_NAME,
                    CallLog.Calls.TYPE,
                    CallLog.Calls.DATE,
                    CallLog.Calls.DURATION,
                ),
                null,
                null,
                "${CallLog.Calls.DATE} DESC",
            )?.use { cursor ->
                while (cursor.moveToNext() && out.size < 250) {
                    // Rows with a blank number are skipped without counting toward the limit, so
                    // the loop stops only after 250 kept entries or at the end of the cursor.
                    val number = cursor.getString(1).orEmpty()
                    if (number.isBlank()) continue
                    // When the cached name is null or blank, the number is used as the name.
                    out += RecentCall(
                        id = cursor.getLong(0),
                        number = number,
                        name = cursor.getString(2)?.takeIf(String::isNotBlank) ?: number,
                        type = cursor.getInt(3),
                        timestamp = cursor.getLong(4),
                        durationSeconds = cursor.getLong(5),
                    )
                }
            }
        }
        // If the query throws partway through, the entries already collected are still returned.
        out
    }

    /**
     * Blocking call that returns null for a blank number, a missing permission, no match or an
     * exception. Only the first matching row is used, and a null display name falls back to the
     * number.
     */
    fun phoneLookup(number: String): KnownContact? {
        if (number.isBlank() || !CallPermissions.canReadContacts(context)) return null
        return runCatching {
            val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number))
            resolver.query(uri, arrayOf(ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.STARRED), null, null, null)
                ?.use { cursor ->
                    if (cursor.moveToFirst()) KnownContact(cursor.getString(0) ?: number, cursor.getInt(1) == 1) else null
                }
        }.getOrNull()
    }

    /**
     * No permission check is made here; exceptions from update come back as a failed Result. The
     * wrapped count is the number of rows updated, which is 0 when no contact has this id.
     */
    suspend fun setStarred(contactId: Long, starred: Boolean): Result<Int> = withContext(Dispatchers.IO) {
        runCatching {
            val uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId)
            val values = ContentValues().apply { put(ContactsContract.Contacts.STARRED, if (starred) 1 else 0) }
            resolver.update(uri, values, null, null)
        }
    }
}
