/*
 * Keeps a foreground service running to watch the SIM card. onCreate posts the ongoing
 * notification and registers a receiver for SIM state broadcasts. Each start command and each such
 * broadcast runs the same SimWatch check, and onDestroy removes the receiver that onCreate
 * registered.
 */
package com.talravio.monitor

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder
import androidx.core.content.ContextCompat
import com.talravio.R

/** Foreground monitor: checks the SIM when it starts and on every SIM state change. */
class GuardService : Service() {
    private val simReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            SimWatch.checkAndMaybeAlert(context)
        }
    }

    override fun onCreate() {
        super.onCreate()
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Protection", NotificationManager.IMPORTANCE_LOW)
        )
        // startForegroundService requires this call soon after the service starts, so it is made
        // in onCreate before the receiver is registered.
        startForeground(
            NOTIFICATION_ID,
            Notification.Builder(this, CHANNEL_ID).setSmallIcon(R.drawable.ic_stat_qphone)
                .setContentTitle("Protection is on")
                .setContentText("Watching for SIM changes")
                .setOngoing(true)
                .build(),
        )
        // The exported registration lets broadcasts sent from outside the app reach this receiver.
        ContextCompat.registerReceiver(
            this, simReceiver, IntentFilter(ACTION_SIM_STATE_CHANGED), ContextCompat.RECEIVER_EXPORTED
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        SimWatch.checkAndMaybeAlert(this)
        // START_STICKY has Android recreate the service after it is killed and then call this with
        // a null intent, which is ignored here.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        unregisterReceiver(simReceiver)
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL_ID = "guard_monitor"
        private const val NOTIFICATION_ID = 1001
        private const val ACTION_SIM_STATE_CHANGED = "android.intent.action.SIM_STATE_CHANGED"

        fun start(context: Context) {
            context.startForegroundService(Intent(context, GuardService::class.java))
        }
    }
}
