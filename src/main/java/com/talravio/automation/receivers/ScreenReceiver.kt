/*
 * Maps screen on/off broadcasts to trigger names and starts AutomationService for each enabled
 * macro whose file declares that trigger; BootReceiver reuses the same lookup for time.onBoot.
 */
package com.talravio.automation.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.talravio.automation.AutomationService
import com.talravio.automation.MacroIndex
import java.io.File
import org.json.JSONObject

/** Runs the enabled macros with a device.screen.on / device.screen.off trigger. */
class ScreenReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val trigger = when (intent.action) {
            Intent.ACTION_SCREEN_ON -> "device.screen.on"
            Intent.ACTION_SCREEN_OFF -> "device.screen.off"
            else -> return
        }
        runMacrosWithTrigger(context, trigger)
    }

    companion object {
        /** Starts AutomationService for each enabled macro whose file has a trigger of [triggerType]. */
        fun runMacrosWithTrigger(context: Context, triggerType: String) {
            // The index is opened only for this read and closed by use.
            val enabled = MacroIndex(context).use { it.getEnabled() }
            for (entry in enabled) {
                // A file that cannot be read or parsed, or that has no triggers array, is skipped
                // instead of ending the loop.
                val triggers = runCatching { JSONObject(File(entry.path).readText()).optJSONArray("triggers") }
                    .getOrNull() ?: continue
                // A macro starts at most once per event, however many matching triggers it lists.
                if ((0 until triggers.length()).none { triggers.optJSONObject(it)?.optString("type") == triggerType }) continue
                AutomationService.start(context, entry.path, entry.id, triggerType)
            }
        }
    }
}
