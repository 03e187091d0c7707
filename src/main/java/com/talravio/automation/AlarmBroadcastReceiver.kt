package com.talravio.automation

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Receives TriggerScheduler's alarms and runs their macro in AutomationService. */
class AlarmBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != TriggerScheduler.ACTION_ALARM) return
        val macroPath = intent.getStringExtra("macro_path") ?: return
        AutomationService.start(
            context, macroPath, intent.getStringExtra("macro_id"), intent.getStringExtra("trigger_type")
        )
    }
}
