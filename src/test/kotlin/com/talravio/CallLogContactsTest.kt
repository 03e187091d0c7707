/*
 * Tests the import and recycle-bin life of system call-log rows, contact search, the
 * open-or-create contact intent, and a missed-call macro that matches only saved contacts. Both
 * system providers are RowsProvider instances filled with the fixed rows listed here, so every
 * expected result can be traced to those rows. Each feature is checked first without its
 * permission and then after the permission is granted.
 */
package com.talravio

import android.Manifest
import android.content.Intent
import android.provider.CallLog
import android.provider.ContactsContract
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class CallLogContactsTest : AppTest() {
    /**
     * Registers the contacts authority with two people. The Thandi row's _id 7 and lookup "thandi"
     * are what the view intent's lookup URI is built from in G10.
     */
    private fun contacts() = Robolectric.setupContentProvider(RowsProvider::class.java, ContactsContract.AUTHORITY).apply {
        rows += mapOf("_id" to 7L, "lookup" to "thandi", "display_name" to "Thandi Nkosi", "data1" to "0821234567")
        rows += mapOf("_id" to 8L, "lookup" to "piet", "display_name" to "Piet Botha", "data1" to "0839876543")
    }

    @Test
    fun `G9 the system call log is imported once and deleted calls go through the recycle bin`() {
        Robolectric.setupContentProvider(RowsProvider::class.java, CallLog.AUTHORITY).rows += listOf(
            mapOf("_id" to 1L, "number" to "0821234567", "name" to "Thandi", "type" to 1, "date" to 1000L, "duration" to 30L),
            mapOf("_id" to 2L, "number" to "0839876543", "name" to null, "type" to 3, "date" to 2000L, "duration" to 0L),
        )
        // Without READ_CALL_LOG the sync imports nothing, so the list stays empty.
        guard("syncCallLog")
        assertEquals(0, (guard("listCalls", false) as List<*>).size)
        grant(Manifest.permission.READ_CALL_LOG)
        // Two syncs after the grant still leave exactly two calls, which shows that rows already
        // imported are not added again.
        guard("syncCallLog")
        guard("syncCallLog")
        val calls = guard("listCalls", false) as List<*>
        // Newest first: date 2000 sorts before date 1000.
        assertEquals(listOf("0839876543", "0821234567"), calls.map { (it as Map<*, *>)["number"] })
        val (newer, older) = calls.map { (it as Map<*, *>)["id"] }

        guard("deleteCall", newer)
        // A deleted call moves to the recycle-bin list, which is the one queried with true.
        assertEquals(listOf(newer), (guard("listCalls", true) as List<*>).map { (it as Map<*, *>)["id"] })
        guard("restoreCall", newer)
        assertEquals(2, (guard("listCalls", false) as List<*>).size)
        // Purging a call that is not in the bin leaves both calls in place.
        guard("purgeCall", newer)
        assertEquals(2, (guard("listCalls", false) as List<*>).size)
        guard("deleteCall", newer)
        guard("purgeCall", newer)
        guard("deleteCall", older)
        // The older call is only binned, so emptying the bin must remove it for both lists to end
        // up empty.
        guard("emptyRecycleBin")
        assertEquals(emptyList<Any>(), guard("listCalls", true))
        assertEquals(emptyList<Any>(), guard("listCalls", false))
    }

    @Test
    fun `G10 contacts are searched and opened, or offered for creation`() {
        contacts()
        // The search returns nothing until READ_CONTACTS is granted. After that, "andi" matches
        // only "Thandi Nkosi", as a substring.
        assertEquals(emptyList<Any>(), guard("searchContacts", "andi"))
        grant(Manifest.permission.READ_CONTACTS)
        assertEquals(listOf(mapOf("name" to "Thandi Nkosi", "number" to "0821234567")), guard("searchContacts", "andi"))

        guard("openContactOrCreate", "0821234567", null)
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(ContactsContract.Contacts.getLookupUri(7L, "thandi"), view.data)
        // A number with no contact falls back to an insert intent that carries the given number
        // and name as extras.
        guard("openContactOrCreate", "0611111111", "New Person")
        val insert = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_INSERT, insert.action)
        assertEquals("0611111111", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE))
        assertEquals("New Person", insert.getStringExtra(ContactsContract.Intents.Insert.NAME))
    }

    @Test
    fun `E5 a missed-call macro for contacts runs for a known number only`() {
        contacts()
        grant(Manifest.permission.READ_CONTACTS)
        macro("missed", """{"name":"missed","triggers":[{"type":"communication.missed_call",
            "configuration":{"match":"contacts"}}],
            "actions":[{"type":"device.notify","configuration":{"title":"Missed {{caller}}"}}]}""")
        val telecom = FakeTelecom()
        // The unknown number comes first, and only the number found in the contacts rows may
        // produce a notification. Waiting for app threads after each removal lets each macro run
        // finish before the next call.
        for (number in listOf("0611111111", "0821234567")) {
            telecom.service.onCallRemoved(telecom.addCall(number))
            awaitAppThreads()
        }
        assertEquals(listOf("Missed 0821234567"), notificationTitles())
    }
}
