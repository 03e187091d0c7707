package com.talravio.telephony

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.InCallService
import android.telecom.TelecomManager
import com.talravio.MainActivity
import com.talravio.R
import com.talravio.data.GuardStore

class GuardInCallService : InCallService() {
    private val notificationManager: NotificationManager by lazy {
        getSystemService(NotificationManager::class.java)
    }

    /**
     * Per-call flags used in onCallRemoved to tell a missed call from one that was answered,
     * blocked or declined.
     */
    private val ringingIncoming = HashSet<Call>()
    private val answered = HashSet<Call>()
    private val handledByUs = HashSet<Call>()

    /**
     * One callback is shared by every call. The notification for each call is found again by
     * call.hashCode().
     */
    private val callback = object : Call.Callback() {
        override fun onStateChanged(call: Call, state: Int) {
            when (state) {
                Call.STATE_RINGING -> {
                    ringingIncoming.add(call)
                    showIncomingCall(call)
                }
                Call.STATE_ACTIVE -> {
                    answered.add(call)
                    cancelIncomingCall(call)
                }
                else -> cancelIncomingCall(call)
            }
            // Every state change refreshes the UI, including changes for calls never put in
            // CallRegistry.
            CallRegistry.onChange?.invoke()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cleared only if it still points at this object, so a newer instance that has already
        // been created stays reachable.
        if (instance === this) instance = null
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun onCallAdded(call: Call) {
        super.onCallAdded(call)
        // Registered before the block check, so blocked and declined calls also report state
        // changes. onCallRemoved unregisters it.
        call.registerCallback(callback)
        // The callback reports only later changes, so a call that is already ringing when added is
        // handled here; its caller screen is shown below, once it is neither blocked nor declined.
        if (call.state == Call.STATE_RINGING) {
            ringingIncoming.add(call)
        }
        val number = call.details?.handle?.schemeSpecificPart
        // With no handle there is no number, so nothing is blocked; the patterns apply to incoming
        // (ringing) calls only.
        val matched = number?.takeIf { call.state == Call.STATE_RINGING }
            ?.let { GuardStore.get(this).matchingCallBlockPattern(it) }
        if (matched != null) {
            // Reject calls from numbers matching a block pattern.
            runCatching { call.reject(false, null) }
            // Marks the call so it is neither added to CallRegistry nor reported as missed.
            handledByUs.add(call)
            GuardStore.get(this).addActivity("blocked_call", number, "Blocked by pattern $matched")
            return
        }
        // Give macros the first chance at incoming calls; if one declines the call, we must not
        // take over the in-call UI for it.
        if (call.state == Call.STATE_RINGING &&
            CallMacroDispatcher.handleIncomingCall(this, call, number).declined
        ) {
            handledByUs.add(call)
            return
        }
        // Only calls that were not blocked or declined get the caller screen and are controllable
        // from the dialer UI.
        if (call.state == Call.STATE_RINGING) showIncomingCall(call)
        CallRegistry.add(call)
    }

    override fun onCallRemoved(call: Call) {
        super.onCallRemoved(call)
        call.unregisterCallback(callback)
        cancelIncomingCall(call)
        // Removing a call that was never added leaves the list unchanged.
        CallRegistry.remove(call)
        // A ringing call that ended without ever being answered and that we did not already reject
        // is a missed call; give the macros a shot at it.
        if (call in ringingIncoming && call !in answered && call !in handledByUs) {
            val number = call.details?.handle?.schemeSpecificPart
            val appContext = applicationContext
            // Runs on a new thread with the application context, so it does not depend on this
            // service staying alive.
            Thread { CallMacroDispatcher.handleMissedCall(appContext, number) }.start()
        }
        // The flags are cleared only after the missed-call check has read them.
        ringingIncoming.remove(call)
        answered.remove(call)
        handledByUs.remove(call)
        // Discard a recording that is still running shortly after the last call has ended.
        if (CallRegistry.hasCalls().not() && CallRecorder.isRecording()) {
            Handler(Looper.getMainLooper()).postDelayed({
                // Checked again because the recording may have been stopped, or a new call may have
                // started, during the 3_000 ms wait.
                if (CallRegistry.hasCalls().not() && CallRecorder.isRecording()) CallRecorder.abort()
            }, 3_000)
        }
    }

    private fun showIncomingCall(call: Call) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose ID already exists does not change its importance, so
            // repeating this for every call is harmless.
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Incoming calls",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "Shows qPhone's caller screen for incoming calls."
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            }
            notificationManager.createNotificationChannel(channel)
        }

        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("open_in_call", true)
        }
        // Used as both the PendingIntent request code and the notification ID, so
        // cancelIncomingCall removes the matching notification and two ringing calls get separate
        // entries.
        val requestCode = call.hashCode()
        val pendingIntent = PendingIntent.getActivity(
            this,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val notification = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(this, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(this)
        }).setSmallIcon(R.drawable.ic_stat_qphone)
            .setContentTitle("Incoming call")
            .setContentText("Tap to open qPhone")
            .setCategory(Notification.CATEGORY_CALL)
            .setPriority(Notification.PRIORITY_MAX)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setOngoing(true)
            .setFullScreenIntent(pendingIntent, true)
            .setContentIntent(pendingIntent)
            .build()

        // If the notification is refused, the call still rings without the caller screen.
        try {
            notificationManager.notify(requestCode, notification)
        } catch (exc: SecurityException) {
        }
    }

    private fun cancelIncomingCall(call: Call) {
        notificationManager.cancel(call.hashCode())
    }

    override fun onCallAudioStateChanged(audioState: CallAudioState) {
        super.onCallAudioStateChanged(audioState)
        CallRegistry.onAudioStateChanged(audioState)
    }

    companion object {
        private const val CHANNEL_ID = "qphone_incoming_calls"

        @Volatile
        private var instance: GuardInCallService? = null

        /**
         * Returns false when no service instance is alive to act on the call audio.
         */
        fun setMuted(muted: Boolean): Boolean {
            val service = instance ?: return false
            service.setMuted(muted)
            return true
        }

        fun setAudioRoute(route: Int): Boolean {
            val service = instance ?: return false
            service.setAudioRoute(route)
            return true
        }

        /**
         * Try to silence the ringer while a call is still ringing, without answering it. Returns
         * false when the service is not running or the request fails.
         */
        fun silenceRinger(): Boolean {
            val service = instance ?: return false
            // Any exception, for example from a missing permission, is reported as false.
            return try {
                service.getSystemService(TelecomManager::class.java)?.silenceRinger()
                true
            } catch (exc: Exception) {
                false
            }
        }
    }
}
