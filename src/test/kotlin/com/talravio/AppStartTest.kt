/*
 * Checks that a freshly started app answers through both bridge modules: no PIN is set, and the
 * macro folder ends in MobileAutomation/Macros.
 */
package com.talravio

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AppStartTest : AppTest() {
    @Test
    fun `E8 the app starts the React Native host with both modules`() {
        assertEquals("com.talravio", app.packageName)
        assertEquals(false, guard("isPinSet"))
        assertTrue((automation("getMacroDir") as String).endsWith("MobileAutomation/Macros"))
    }
}
