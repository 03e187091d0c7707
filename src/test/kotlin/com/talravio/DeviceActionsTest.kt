/*
 * Checks the automation device actions and macro conditions against Robolectric's system services.
 * Battery state comes from a sticky ACTION_BATTERY_CHANGED broadcast that the app reads back. Most
 * results arrive as JSON strings. Macro runs are queued as services, which runStartedServices
 * executes before the execution log is read.
 */
package com.talravio

import android.content.Intent
import android.os.BatteryManager
import android.os.Vibrator
import java.util.Calendar
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class DeviceActionsTest : AppTest() {
    /**
     * Scale is fixed at 100 so level equals the percentage; for example, level 42 reads back as
     * 42.
     */
    private fun battery(level: Int, status: Int) = app.sendStickyBroadcast(
        Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
            .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, status)
    )

    /**
     * Parses an automation method's String result as a JSON object.
     */
    private fun json(method: String) = JSONObject(automation(method) as String)

    @Test
    fun `A6 device info comes from the battery broadcast, storage, network and build`() {
        battery(42, BatteryManager.BATTERY_STATUS_CHARGING)
        val info = json("getBatteryInfo")
        assertEquals(42, info.getInt("level"))
        assertEquals(true, info.getBoolean("isCharging"))
        // A newer sticky broadcast replaces the earlier one, so discharging now reads as not
        // charging.
        battery(43, BatteryManager.BATTERY_STATUS_DISCHARGING)
        assertEquals(false, json("getBatteryInfo").getBoolean("isCharging"))
        assertTrue(json("getStorageInfo").has("freeBytes"))
        assertTrue(json("getNetworkInfo").has("connected"))
        // The build's SDK level is asserted as 35.
        assertEquals(35, json("getDeviceInfo").getInt("sdk"))
    }

    @Test
    fun `A7 hardware actions vibrate, notify and report a missing flash`() {
        automation("vibrate", 300)
        assertEquals(300L, shadowOf(app.getSystemService(Vibrator::class.java)).milliseconds)
        // Only the part before the first comma is compared, so the fields after "posted" may vary.
        assertEquals("{\"posted\":true", (automation("showNotification", "Hello", "World") as String).substringBefore(","))
        assertEquals(listOf("Hello"), notificationTitles())
        // With no flash present, both switching directions answer with the no_flash error instead
        // of failing.
        assertEquals("no_flash", json("flashlightOn").getString("error"))
        assertEquals("no_flash", json("flashlightOff").getString("error"))
    }

    @Test
    fun `A9 battery and time conditions run the macro or skip it`() {
        val path = macro("low", """{"name":"low","conditions":[{"type":"device.battery.below",
            "configuration":{"threshold":20}}],"actions":[{"type":"device.vibrate",
            "configuration":{"pattern":[0,100,50,100]}}]}""")
        battery(50, BatteryManager.BATTERY_STATUS_DISCHARGING)
        // At 50 percent the below-20 condition fails and the run is skipped; at 10 it passes and
        // the vibrate pattern runs.
        automation("executeMacro", path, "low")
        runStartedServices()
        battery(10, BatteryManager.BATTERY_STATUS_DISCHARGING)
        automation("executeMacro", path, "low")
        runStartedServices()
        // The log is newest first: entry 0 is the run at 10 percent and entry 1 the skipped one at
        // 50.
        val log = JSONArray(automation("readExecutionLog", "low", 10) as String)
        assertEquals(true, log.getJSONObject(0).getBoolean("success"))
        assertEquals("conditions_not_met", log.getJSONObject(1).getString("reason"))
        assertEquals(listOf(0L, 100L, 50L, 100L), shadowOf(app.getSystemService(Vibrator::class.java)).pattern.toList())
        // Evening to morning spans midnight; the zone puts the local time at 23:xx.
        val night = macro("night", """{"name":"night","conditions":[{"type":"time.between",
            "configuration":{"fromHour":22,"toHour":6}}],"actions":[]}""")
        val utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)
        val zone = TimeZone.getDefault()
        // (47 - utcHour) % 24 puts local time at 23:xx for any UTC hour. For example, UTC hour 10
        // gives GMT+13 and hour 23 gives GMT+00, and both land inside the 22-to-6 window.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+%02d:00".format((47 - utcHour) % 24)))
        try {
            automation("executeMacro", night, "night")
            runStartedServices()
        } finally {
            // The default zone is restored even if the run throws, so later tests keep their zone.
            TimeZone.setDefault(zone)
        }
        assertEquals(true, JSONArray(automation("readExecutionLog", "night", 1) as String).getJSONObject(0).getBoolean("success"))
    }
}
