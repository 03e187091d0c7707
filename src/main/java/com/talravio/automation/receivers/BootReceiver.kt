package com.talravio.automation.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.talravio.automation.TriggerScheduler

/** Android drops every alarm at reboot: reschedule the enabled macros and run the time.onBoot ones. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        TriggerScheduler.rescheduleAll(context)
        ScreenReceiver.runMacrosWithTrigger(context, "time.onBoot")
    }
}
