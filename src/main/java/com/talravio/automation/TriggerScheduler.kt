/*
 * Turns a macro's JSON trigger list into Android schedules. Daily and one-shot triggers become
 * AlarmManager broadcasts to AlarmBroadcastReceiver, and interval triggers become periodic
 * MacroExecutionWorker jobs. One-shot triggers fall back to a delayed one-time job when exact
 * alarms are not allowed. Each trigger is identified by its macro id plus its position in the
 * list, which feeds both the unique work name and the PendingIntent request code, so cancelMacro
 * can find them again without the JSON. rescheduleAll reads enabled entries from MacroIndex and
 * runs scheduleMacro on each macro's stored triggers.
 */
package com.talravio.automation

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.io.File
import java.util.Calendar
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * TriggerScheduler: registers and cancels all scheduled triggers for a macro.
 *
 * Responsibilities:
 * - Parse trigger list from the macro JSON
 * - For each "time" trigger, register an AlarmManager entry or a WorkManager job
 * - cancelMacro() unregisters the work and alarms of a macro
 *
 * On Android 12+ without exact alarm permission, one-shot alarms fall back to a
 * delayed WorkManager job.
 */
object TriggerScheduler {

    /**
     * This action is set on every alarm Intent; cancelAlarm must build the same action and
     * component for the system to match the PendingIntent.
     */
    const val ACTION_ALARM = "com.talravio.ACTION_MACRO_ALARM"

    // Minimum allowed repeating interval (for time.interval triggers via WorkManager)
    private const val MIN_INTERVAL_MINUTES = 15L

    // ── Public API ────────────────────────────────────────────────────────────

    /** Register all triggers from a macro JSON. */
    fun scheduleMacro(ctx: Context, macroId: String, macroPath: String, triggersJson: String) {
        // Malformed JSON schedules nothing and raises nothing.
        val triggers = try { JSONArray(triggersJson) } catch (_: Exception) { return }
        for (i in 0 until triggers.length()) {
            val t = triggers.optJSONObject(i) ?: continue
            val type = t.optString("type")
            val config = t.optJSONObject("configuration") ?: JSONObject()
            // The list position i becomes the trigger index, so reordering triggers changes the
            // work names and request codes they are registered under.
            scheduleTrigger(ctx, macroId, macroPath, i, type, config)
        }
    }

    /** Cancel all scheduled triggers for a macro. */
    fun cancelMacro(ctx: Context, macroId: String, triggerCount: Int = 10) {
        val wm = WorkManager.getInstance(ctx)
        // Only indices below triggerCount are visited, 10 by default; both work and alarm are
        // cancelled for each index because the trigger types are not known here.
        for (i in 0 until triggerCount) {
            wm.cancelUniqueWork(workName(macroId, i))
            cancelAlarm(ctx, macroId, i)
        }
    }

    /** Reschedule all enabled macros. */
    fun rescheduleAll(ctx: Context) {
        val index = MacroIndex(ctx)
        for (entry in index.getEnabled()) {
            val macroFile = File(entry.path)
            // The path stored in the index is used as is, and a missing file is skipped silently.
            if (!macroFile.exists()) continue
            try {
                val macro = JSONObject(macroFile.readText())
                // The id inside the JSON wins, with the index id used only when the JSON has none.
                val id = macro.optString("id", entry.id)
                val triggers = macro.optJSONArray("triggers") ?: continue
                scheduleMacro(ctx, id, entry.path, triggers.toString())
            } catch (_: Exception) {}
        }
        // Closes the helper opened at the top of this method.
        index.close()
    }

    // ── Per-trigger scheduling ────────────────────────────────────────────────

    private fun scheduleTrigger(
        ctx: Context,
        macroId: String,
        macroPath: String,
        idx: Int,
        type: String,
        config: JSONObject,
    ) {
        when (type) {
            "time.daily" -> {
                // An absent hour or minute defaults to 08:00.
                val hour = config.optInt("hour", 8)
                val minute = config.optInt("minute", 0)
                val firstFireMillis = nextDailyMs(hour, minute)
                val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                // Repeats every day from the first fire time; setRepeating delivery is inexact on
                // modern Android.
                am.setRepeating(
                    AlarmManager.RTC_WAKEUP, firstFireMillis, AlarmManager.INTERVAL_DAY,
                    buildPendingIntent(ctx, macroId, macroPath, idx, type)
                )
            }

            "time.onetime", "time.specific" -> {
                // One-shot alarm at an exact timestamp; times already past are skipped.
                val epochMs = config.optLong("epochMs", 0L)
                // A missing epochMs defaults to 0, which is always in the past, so nothing is
                // scheduled for it.
                if (epochMs > System.currentTimeMillis()) {
                    scheduleExactAlarm(ctx, macroId, macroPath, idx, type, epochMs)
                }
            }

            "time.interval" -> {
                val interval = config.optLong("interval", 15L)
                val unit = config.optString("unit", "minutes")
                // Converts the interval to minutes, then applies the 15-minute floor that
                // WorkManager requires. For example, 90 seconds gives 90/60 = 1, which is raised
                // to 15; 2 hours gives 120; an unknown unit is read as minutes.
                val minutes = when (unit) {
                    "seconds" -> (interval / 60).coerceAtLeast(MIN_INTERVAL_MINUTES)
                    "minutes" -> interval
                    "hours" -> interval * 60
                    "days" -> interval * 1440
                    else -> interval
                }.coerceAtLeast(MIN_INTERVAL_MINUTES)

                // The 5-minute flex lets WorkManager run each period anywhere within its last five
                // minutes.
                val builder = PeriodicWorkRequest.Builder(
                    MacroExecutionWorker::class.java,
                    minutes, TimeUnit.MINUTES,
                    5, TimeUnit.MINUTES,
                )
                val request = builder
                    .setInputData(MacroExecutionWorker.inputData(macroPath, macroId, type))
                    .build()

                // KEEP leaves an existing periodic job with the same name untouched, so a changed
                // interval only takes effect after cancelMacro removes the old job.
                WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
                    workName(macroId, idx),
                    ExistingPeriodicWorkPolicy.KEEP,
                    request,
                )
            }

            "time.onBoot" -> {
                // Nothing to schedule here.
            }
        }
    }

    private fun scheduleExactAlarm(
        ctx: Context,
        macroId: String,
        macroPath: String,
        idx: Int,
        triggerType: String,
        epochMs: Long,
    ) {
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val pi = buildPendingIntent(ctx, macroId, macroPath, idx, triggerType)

        // canScheduleExactAlarms exists only from Android 12 (S), so earlier versions always take
        // the exact alarm path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
            // No exact alarm permission: fall back to WorkManager (less precise)
            val delay = (epochMs - System.currentTimeMillis()).coerceAtLeast(0L)
            val req = OneTimeWorkRequest.Builder(MacroExecutionWorker::class.java)
                .setInputData(MacroExecutionWorker.inputData(macroPath, macroId, triggerType))
                .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                .build()
            // REPLACE makes a rescheduled one-shot job supersede the earlier job of the same name.
            WorkManager.getInstance(ctx).enqueueUniqueWork(
                workName(macroId, idx), ExistingWorkPolicy.REPLACE, req
            )
        } else {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, epochMs, pi)
        }
    }

    private fun cancelAlarm(ctx: Context, macroId: String, idx: Int) {
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(ctx, AlarmBroadcastReceiver::class.java).apply {
            action = ACTION_ALARM
            putExtra(AutomationService.EXTRA_MACRO_ID, macroId)
            putExtra("trigger_index", idx)
        }
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so indices that never
        // had an alarm are left alone. The extras differ from those set in buildPendingIntent, but
        // Intent matching ignores extras and compares action, component and request code.
        val pi = PendingIntent.getBroadcast(
            ctx, requestCode(macroId, idx), intent,
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
        )
        // Cancels the alarm and also the PendingIntent itself.
        pi?.let { am.cancel(it); it.cancel() }
    }

    private fun buildPendingIntent(
        ctx: Context,
        macroId: String,
        macroPath: String,
        idx: Int,
        triggerType: String,
    ): PendingIntent {
        val intent = Intent(ctx, AlarmBroadcastReceiver::class.java).apply {
            action = ACTION_ALARM
            putExtra(AutomationService.EXTRA_MACRO_ID, macroId)
            putExtra(AutomationService.EXTRA_MACRO_PATH, macroPath)
            putExtra("trigger_index", idx)
            putExtra(AutomationService.EXTRA_TRIGGER_TYPE, triggerType)
        }
        // FLAG_UPDATE_CURRENT keeps the existing PendingIntent for this request code but refreshes
        // its extras, so a changed path or type reaches the receiver. FLAG_IMMUTABLE is required
        // when targeting Android 12 or later.
        return PendingIntent.getBroadcast(
            ctx, requestCode(macroId, idx), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private fun workName(macroId: String, idx: Int) = "macro-$macroId-$idx"
    /**
     * Combines the id hash with the index and masks off the sign bit, so the code is never
     * negative even after the multiplication overflows. For example, hash 10 with index 2 gives
     * 10*31+2 = 312.
     */
    private fun requestCode(macroId: String, idx: Int) =
        (macroId.hashCode() * 31 + idx) and 0x7FFF_FFFF

    private fun nextDailyMs(hour: Int, minute: Int): Long {
        val target = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // A target equal to or earlier than now moves to the next day. For example, at 09:30 a
        // request for 8:00 gives 08:00 tomorrow, while a request for 10:00 stays today.
        if (target.timeInMillis <= System.currentTimeMillis()) target.add(Calendar.DAY_OF_YEAR, 1)
        return target.timeInMillis
    }
}
