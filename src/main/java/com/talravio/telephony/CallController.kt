package com.talravio.telephony

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.CallLog
import android.provider.ContactsContract
import android.telecom.TelecomManager
import android.util.Log
import com.talravio.data.GuardStore

/** Outgoing calls, the system call log and the contacts, as the dialer UI uses them. */
object CallController {
    private const val TAG = "CallController"

    data class Contact(val name: String, val number: String)

    fun hasCallPhone(context: Context): Boolean = granted(context, Manifest.permission.CALL_PHONE)

    /** Hands the number to Telecom; false when the system refuses the call. */
    fun placeCall(context: Context, number: String): Boolean = try {
        val telecom = context.getSystemService(TelecomManager::class.java)
        telecom.placeCall(Uri.fromParts("tel", number, null), Bundle())
        true
    } catch (exc: Exception) {
        Log.w(TAG, "placeCall refused", exc)
        false
    }

    /** Imports the system call log; GuardStore skips calls imported before. */
    fun syncCallLog(context: Context) {
        if (!granted(context, Manifest.permission.READ_CALL_LOG)) return
        val projection = arrayOf(
            CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME,
            CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.DURATION,
        )
        val store = GuardStore.get(context)
        context.contentResolver.query(CallLog.Calls.CONTENT_URI, projection, null, null, null)?.use { c ->
            while (c.moveToNext()) {
                store.upsertCall(c.getLong(0), c.getString(1), c.getString(2), c.getInt(3), c.getLong(4), c.getLong(5))
            }
        }
    }

    /** Phone contacts whose name or number contains [query]; empty without READ_CONTACTS. */
    fun searchContacts(context: Context, query: String): List<Contact> {
        if (!granted(context, Manifest.permission.READ_CONTACTS)) return emptyList()
        val phone = ContactsContract.CommonDataKinds.Phone.CONTENT_URI
        val name = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
        val number = ContactsContract.CommonDataKinds.Phone.NUMBER
        val out = ArrayList<Contact>()
        context.contentResolver.query(
            phone, arrayOf(name, number), "$name LIKE ? OR $number LIKE ?",
            arrayOf("%$query%", "%$query%"), "$name ASC",
        )?.use { c ->
            while (c.moveToNext()) out.add(Contact(c.getString(0).orEmpty(), c.getString(1).orEmpty()))
        }
        return out
    }

    /** The contact's display name for [number]; null when none matches or without READ_CONTACTS. */
    fun lookupContactName(context: Context, number: String): String? {
        if (!granted(context, Manifest.permission.READ_CONTACTS)) return null
        val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number))
        context.contentResolver.query(uri, arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME), null, null, null)
            ?.use { c -> return if (c.moveToFirst()) c.getString(0) else null }
        return null
    }

    private fun granted(context: Context, permission: String): Boolean =
        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
}
