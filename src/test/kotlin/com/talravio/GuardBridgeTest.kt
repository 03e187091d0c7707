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
        guard("addBlockedCode", "*120#", "bank")
        assertEquals(listOf("GuardChange" to "blocklist"), events)
    }

    @Test
    fun `G1 the PIN is set, verified and changed only with the current PIN`() {
        assertEquals(false, guard("isPinSet"))
        assertEquals(false, guard("verifyPin", "1234"))
        guard("setPin", "1234")
        assertEquals(true, guard("isPinSet"))
        assertEquals(true, (guard("getSettings") as Map<*, *>)["isPinSet"])
        assertTrue(GuardPrefs.isOnboarded(app))
        assertEquals(true, guard("verifyPin", "1234"))
        assertEquals(false, guard("verifyPin", "4321"))
        assertEquals(false, guard("changePin", "0000", "5555"))
        assertEquals(true, guard("verifyPin", "1234"))
        assertEquals(true, guard("changePin", "1234", "5555"))
        assertEquals(true, guard("verifyPin", "5555"))
        assertEquals(false, guard("verifyPin", "1234"))
    }

    @Test
    fun `G15 the last uncaught crash is kept until cleared`() {
        var handedOn: Throwable? = null
        val before = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn = e }
        try {
            CrashLog.install(app)
            val crash = IllegalStateException("boom")
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
            assertEquals(crash, handedOn)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
        assertTrue((guard("getLastCrash") as String).contains("IllegalStateException: boom"))
        guard("clearLastCrash")
        assertNull(guard("getLastCrash"))
    }
}
