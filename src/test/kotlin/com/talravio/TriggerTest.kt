/*
 * Drives macro scheduling through the automation module and checks the platform side with
 * Robolectric shadows: alarms for daily and one-time triggers, periodic WorkManager work for
 * intervals, and broadcast handling for screen and boot events. Each test writes macros, schedules
 * them, fires the trigger, idles the main looper and runs the services that were started. It then
 * reads the newest execution-log entry to learn which trigger ran the macro.
 */
package com.talravio

import android.app.AlarmManager
import android.content.Intent
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.talravio.automation.AutomationService
import com.talravio.automation.MacroExecutionWorker
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class TriggerTest : AppTest() {
    /**
     * Takes a fresh shadow on each read, so every assertion sees the alarms as they stand at that
     * moment.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    /**
     * Writes the macro file, then registers its triggers by passing the raw trigger JSON string.
     * The file path is returned so a test can hand it to the worker.
     */
    private fun schedule(id: String, triggers: String): String {
        val path = macro(id, """{"name":"$id","triggers":$triggers,"actions":[]}""")
        automation("scheduleMacro", id, path, triggers)
        return path
    }

    /**
     * Asks the log for one entry, the newest, and takes that run's triggerType.
     */
    private fun lastRunTrigger(name: String) =
        JSONArray(automation("readExecutionLog", name, 1) as String).getJSONObject(0).getString("triggerType")

    @Test
    fun `E1 a daily trigger sets an alarm whose delivery runs the macro, and a past one-time trigger sets none`() {
        schedule("daily", """[{"type":"time.daily","configuration":{"hour":7,"minute":30}}]""")
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType())
        // 86,400,000 ms is 24 hours, so the alarm repeats daily.
        assertEquals(86_400_000L, alarm.intervalMs)
        alarms.fireAlarm(alarm)
        idle()
        // Firing the alarm starts AutomationService with the macro id, and running that service is
        // what writes the log entry read next.
        val started = runStartedServices().single()
        assertEquals("daily", started.getStringExtra(AutomationService.EXTRA_MACRO_ID))
        assertEquals("time.daily", lastRunTrigger("daily"))

        // An epochMs of 1000 is one second after the epoch and so already past, so no alarm is
        // added and the count stays at one.
        schedule("past", """[{"type":"time.onetime","configuration":{"epochMs":1000}}]""")
        assertEquals(1, alarms.scheduledAlarms.size)
    }

    @Test
    fun `A8 unscheduling cancels the alarm and disables the index entry`() {
        // Even with no configuration, a daily trigger still yields an enabled, scheduled entry.
        schedule("daily", """[{"type":"time.daily"}]""")
        assertEquals(true, (automation("getIndexEntry", "daily") as Map<*, *>)["enabled"])
        automation("unscheduleMacro", "daily")
        assertEquals(emptyList<Any>(), alarms.scheduledAlarms)
        // Unscheduling keeps the index entry but marks it disabled instead of removing it.
        assertEquals(false, (automation("getIndexEntry", "daily") as Map<*, *>)["enabled"])
    }

    @Test
    fun `E2 an interval trigger becomes periodic work whose worker runs the macro, and work without a path fails`() {
        val path = schedule("every", """[{"type":"time.interval","configuration":{"interval":90,"unit":"seconds"}}]""")
        // The unique work name is built from the macro id plus the trigger's position, 0 here.
        val periodic = WorkManager.getInstance(app).getWorkInfosForUniqueWork("macro-every-0").get().single()
        // WorkManager does not repeat periodic work more often than every 15 minutes, so the
        // 90-second interval comes out as 15 minutes.
        assertEquals(TimeUnit.MINUTES.toMillis(15), periodic.periodicityInfo!!.repeatIntervalMillis)

        // Runs the worker once directly instead of waiting a whole period, giving it the path,
        // macro id and trigger type.
        val run = OneTimeWorkRequest.Builder(MacroExecutionWorker::class.java)
            .setInputData(MacroExecutionWorker.inputData(path, "every", "time.interval")).build()
        // Work with no input data has no macro path, so the worker must end FAILED.
        val bare = OneTimeWorkRequest.Builder(MacroExecutionWorker::class.java).build()
        WorkManager.getInstance(app).enqueue(listOf(run, bare))
        idle()
        // Runs the services the worker started so the run reaches the execution log.
        runStartedServices()
        assertEquals("time.interval", lastRunTrigger("every"))
        assertEquals(WorkInfo.State.FAILED, WorkManager.getInstance(app).getWorkInfoById(bare.id).get()!!.state)
    }

    @Test
    fun `E3 a screen-off broadcast runs only the macros with that trigger`() {
        schedule("on", """[{"type":"device.screen.on"}]""")
        schedule("off", """[{"type":"device.screen.off"}]""")
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        idle()
        // Both macros were scheduled, but only the screen-off one may start.
        assertEquals(listOf("off"), runStartedServices().map { it.getStringExtra(AutomationService.EXTRA_MACRO_ID) })
        assertEquals("device.screen.off", lastRunTrigger("off"))
    }

    @Test
    fun `E4 boot reschedules enabled macros and runs the onBoot ones`() {
        macro("daily", """{"name":"daily","triggers":[{"type":"time.daily"}],"actions":[]}""")
        macro("boot", """{"name":"boot","triggers":[{"type":"time.onBoot"}],"actions":[]}""")
        // macro() only writes files, so nothing is scheduled until boot.
        assertEquals(emptyList<Any>(), alarms.scheduledAlarms)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle()
        // The single alarm belongs to the daily macro; the onBoot macro sets none and runs at once
        // instead.
        assertEquals(1, alarms.scheduledAlarms.size)
        assertEquals(listOf("boot"), runStartedServices().map { it.getStringExtra(AutomationService.EXTRA_MACRO_ID) })
        assertEquals("time.onBoot", lastRunTrigger("boot"))
    }
}
