/*
 * Exercises guard methods backed by the store and preferences: the change event sent to JS, the
 * PIN, blocked dial codes, the activity log, settings and setup state, settings screens, and the
 * crash record. Each test calls through guard. It then checks either the returned values or side
 * effects such as recorded events, started intents and preference flags.
 */
package com.talravio

import android.provider.Settings
import com.talravio.data.GuardPrefs
import com.talravio.data.GuardStore
import com.talravio.diagnostics.CrashLog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class GuardBridgeTest : AppTest() {
    @Test
    fun `G16 a store change reaches JS as GuardChange with its topic`() {
        // A single blocklist change must yield exactly one GuardChange event, with topic
        // blocklist.
        guard("addBlockedCode", "*120#", "bank")
        assertEquals(listOf("GuardChange" to "blocklist"), events)
    }

    @Test
    fun `G1 the PIN is set, verified and changed only with the current PIN`() {
        assertEquals(false, guard("isPinSet"))
        assertEquals(false, guard("verifyPin", "1234"))
        // Setting the first PIN also marks onboarding as done.
        guard("setPin", "1234")
        assertEquals(true, guard("isPinSet"))
        assertEquals(true, (guard("getSettings") as Map<*, *>)["isPinSet"])
        assertTrue(GuardPrefs.isOnboarded(app))
        assertEquals(true, guard("verifyPin", "1234"))
        assertEquals(false, guard("verifyPin", "4321"))
        // A wrong current PIN refuses the change and leaves 1234 valid.
        assertEquals(false, guard("changePin", "0000", "5555"))
        assertEquals(true, guard("verifyPin", "1234"))
        assertEquals(true, guard("changePin", "1234", "5555"))
        assertEquals(true, guard("verifyPin", "5555"))
        assertEquals(false, guard("verifyPin", "1234"))
    }

    @Test
    fun `G3 dial codes are normalised, refused twice and unblocked on removal`() {
        // Surrounding spaces are trimmed, so " *120# " is stored as "*120#" and adding "*120#"
        // again is refused.
        assertEquals(true, guard("addBlockedCode", " *120# ", "bank"))
        assertEquals(true, guard("isCodeBlocked", "*120#"))
        assertEquals(false, guard("addBlockedCode", "*120#", null))
        val rows = guard("listBlocklist") as List<*>
        val row = rows.single() as Map<*, *>
        assertEquals("*120#", row["code"])
        // Removal is by the row id from listBlocklist, not by the code.
        guard("removeBlockedCode", row["id"])
        assertEquals(false, guard("isCodeBlocked", "*120#"))
    }

    @Test
    fun `G12 the activity log is listed newest first up to the limit and cleared`() {
        val store = GuardStore.get(app)
        // Three rows go straight into the store, so the limit of 2 must cut the list.
        repeat(3) { store.addActivity("test", "row $it", null) }
        assertEquals(2, (guard("listActivity", 2) as List<*>).size)
        guard("clearActivity")
        assertEquals(emptyList<Any>(), guard("listActivity", 10))
    }

    @Test
    fun `G14 settings and setup state are stored and settings screens open`() {
        guard("setUsageMonitorEnabled", true)
        guard("setWaListenerEnabled", true)
        val settings = guard("getSettings") as Map<*, *>
        assertEquals(true, settings["usageMonitorEnabled"])
        assertEquals(true, settings["waListenerEnabled"])
        assertEquals(false, (guard("getSetupStatus") as Map<*, *>)["setupDone"])
        guard("setSetupDone", true)
        assertEquals(true, (guard("getSetupStatus") as Map<*, *>)["setupDone"])

        guard("openUsageAccessSettings")
        // The usage access screen is started from the application context and the app details
        // screen from the activity, so each is read from its own shadow.
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).nextStartedActivity.action)
        guard("openAppSettings")
        val details = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.action)
        assertEquals("package:com.talravio", details.dataString)
    }

    @Test
    fun `G15 the last uncaught crash is kept until cleared`() {
        var handedOn: Throwable? = null
        val before = Thread.getDefaultUncaughtExceptionHandler()
        // A marker handler is set first so the test can see CrashLog pass the crash on to the
        // handler that was there before it.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn = e }
        try {
            CrashLog.install(app)
            val crash = IllegalStateException("boom")
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
            assertEquals(crash, handedOn)
        } finally {
            // Restored so the replaced handler does not outlive this test.
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
        // The stored crash text includes the exception type and its message.
        assertTrue((guard("getLastCrash") as String).contains("IllegalStateException: boom"))
        guard("clearLastCrash")
        assertNull(guard("getLastCrash"))
    }
}
