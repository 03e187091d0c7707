/*
 * Checks SIM change detection. checkSimNow compares the SIM operator with the one seen before, and
 * a change raises one alert and one activity row. GuardService runs in the foreground and checks
 * again when a SIM state broadcast arrives.
 */
package com.talravio

import android.content.Intent
import android.telephony.TelephonyManager
import com.talravio.monitor.GuardService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MonitorTest : AppTest() {
    /**
     * A getter, so each use reads the shadow of the current TelephonyManager.
     */
    private val telephony get() = shadowOf(app.getSystemService(TelephonyManager::class.java))

    @Test
    fun `G13 and G11 a changed SIM raises one alert that is seen and cleared`() {
        telephony.setSimOperator("65501")
        // The first check takes the operator and reports no change, and repeating it with the same
        // operator stays false.
        assertEquals(false, guard("checkSimNow"))
        assertEquals(false, guard("checkSimNow"))
        telephony.setSimOperator("65510")
        // A new operator reports true once; the next check with the same operator is false.
        assertEquals(true, guard("checkSimNow"))
        assertEquals(false, guard("checkSimNow"))

        assertEquals(1, guard("unseenAlertCount"))
        val alert = (guard("listAlerts") as List<*>).single() as Map<*, *>
        assertEquals("sim_change", alert["type"])
        assertEquals(false, alert["seen"])
        guard("markAlertsSeen")
        assertEquals(0, guard("unseenAlertCount"))
        // Clearing alerts leaves the activity row for the SIM change in place.
        guard("clearAlerts")
        assertEquals(emptyList<Any>(), guard("listAlerts"))
        assertEquals("sim_change", ((guard("listActivity", 5) as List<*>).single() as Map<*, *>)["type"])
    }

    @Test
    fun `G13 the monitor runs in the foreground and checks the SIM on each change`() {
        assertEquals(true, guard("startMonitor"))
        val intent = shadowOf(app).nextStartedService
        assertEquals(GuardService::class.java.name, intent.component!!.className)
        val service = Robolectric.buildService(GuardService::class.java, intent).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertFalse(shadowOf(service).isForegroundStopped)

        telephony.setSimState(TelephonyManager.SIM_STATE_ABSENT)
        // The broadcast is handled on the main looper, so idle runs it before the alert count is
        // read.
        app.sendBroadcast(Intent("android.intent.action.SIM_STATE_CHANGED"))
        idle()
        assertEquals(1, guard("unseenAlertCount"))
    }
}
