package com.talravio.automation

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Receives TriggerScheduler's alarms and runs their macro in AutomationService. */
class AlarmBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != TriggerScheduler.ACTION_ALARM) return
        val macroPath = intent.getStringExtra("macro_path") ?: return
        context.startForegroundService(Intent(context, AutomationService::class.java).apply {
            putExtra(AutomationService.EXTRA_MACRO_PATH, macroPath)
            putExtra(AutomationService.EXTRA_MACRO_ID, intent.getStringExtra("macro_id"))
            putExtra(AutomationService.EXTRA_TRIGGER_TYPE, intent.getStringExtra("trigger_type"))
        })
    }
}
