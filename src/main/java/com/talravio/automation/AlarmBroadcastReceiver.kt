/*
 * Turns a scheduler alarm broadcast into an AutomationService run of the macro file it names.
 */
package com.talravio.automation

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Receives TriggerScheduler's alarms and runs their macro in AutomationService. */
class AlarmBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != TriggerScheduler.ACTION_ALARM) return
        // Without a macro path there is nothing to run; the id and trigger type may be null and
        // are passed on as they are.
        val macroPath = intent.getStringExtra(AutomationService.EXTRA_MACRO_PATH) ?: return
        AutomationService.start(
            context, macroPath,
            intent.getStringExtra(AutomationService.EXTRA_MACRO_ID),
            intent.getStringExtra(AutomationService.EXTRA_TRIGGER_TYPE),
        )
    }
}
