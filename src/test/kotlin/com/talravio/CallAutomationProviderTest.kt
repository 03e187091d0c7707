/*
 * Exercises the call-automation content provider as another app would, through
 * ContentResolver.call and query on its authority.
 */
package com.talravio

import android.net.Uri
import android.os.Bundle
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class CallAutomationProviderTest : AppTest() {
    private val uri = Uri.parse("content://com.talravio.callautomation")

    /**
     * Each call returns a Bundle whose result string is parsed as JSON.
     */
    private fun provider(method: String, arg: String? = null, extras: Bundle? = null) =
        JSONObject(app.contentResolver.call(uri, method, arg, extras)!!.getString("result")!!)

    private fun ruleCount() = provider("listRules").getJSONArray("rules").length()

    @Test
    fun `E7 other apps manage call rules only with the permission`() {
        // Before the permission is granted, the call is refused with a SecurityException.
        assertThrows(SecurityException::class.java) { provider("getRegistry") }
        grant("com.qwabi.qphone.permission.CALL_AUTOMATIONS")
        assertEquals(1, provider("getRegistry").getInt("providerVersion"))

        val rule = """{"id":"r/1","enabled":true,"triggers":[{"type":"communication.incoming_call"}],
            "actions":[{"type":"call.decline"}]}"""
        // The slash in r/1 is dropped, so the rule is stored and answered as r1.
        assertEquals("r1", provider("upsertRule", rule).getString("id"))
        val macros = File(app.filesDir, "MobileAutomation/Macros")
        assertTrue(File(macros, "Active/r1.macro").exists())
        assertEquals(1, ruleCount())

        assertTrue(provider("setEnabled", "r1", Bundle().apply { putBoolean("enabled", false) }).getBoolean("ok"))
        // Disabling moves the file to Disabled, leaving it the only macro file, and clears the
        // index flag.
        assertEquals(listOf("Disabled/r1.macro"), macros.walk().filter { it.isFile }.map { it.relativeTo(macros).path }.toList())
        assertEquals(false, (automation("getIndexEntry", "r1") as Map<*, *>)["enabled"])

        // A rule whose only trigger is time.daily comes back as an error object rather than a
        // thrown exception.
        assertTrue(provider("upsertRule", """{"id":"r2","triggers":[{"type":"time.daily"}]}""").has("error"))
        provider("deleteRule", "r1")
        assertEquals(0, ruleCount())
        // A plain query on the same URI also returns the registry JSON, in the first column of the
        // first row.
        app.contentResolver.query(uri, null, null, null, null)!!.use {
            it.moveToFirst()
            assertEquals(1, JSONObject(it.getString(0)).getInt("providerVersion"))
        }
    }
}
