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
}
