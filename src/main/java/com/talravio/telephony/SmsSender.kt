/*
 * Sends a text through the platform SmsManager after checking the inputs and the SEND_SMS
 * permission. Long text is split with divideMessage, and the part count decides between single and
 * multipart sending. Failures are logged and returned as false instead of thrown. No sent or
 * delivery intents are passed, so true means only that the hand-off did not throw.
 */
package com.talravio.telephony

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.SmsManager
import android.util.Log

/** Sends an SMS, splitting it across multiple messages when it exceeds the single-message limit. */
object SmsSender {
    private const val TAG = "SmsSender"

    /** Returns true if the message was handed to SmsManager without error. */
    fun send(context: Context, destination: String, message: String): Boolean {
        // A blank destination or message returns false before SmsManager is touched.
        if (destination.isBlank() || message.isBlank()) return false
        if (context.checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "SEND_SMS not granted; cannot send auto-reply")
            return false
        }
        return try {
            val manager = smsManager(context)
            val parts = manager.divideMessage(message)
            // Text longer than one SMS splits into several parts; a single part is sent as the
            // original message text.
            if (parts.size > 1) {
                manager.sendMultipartTextMessage(destination, null, parts, null, null)
            } else {
                manager.sendTextMessage(destination, null, message, null, null)
            }
            true
        } catch (exc: Exception) {
            Log.w(TAG, "sendTextMessage failed", exc)
            false
        }
    }

    /**
     * Android 12 and later gets the manager from the system service; older versions use the
     * deprecated getDefault().
     */
    @Suppress("DEPRECATION")
    private fun smsManager(context: Context): SmsManager =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.getSystemService(SmsManager::class.java)!!
        } else {
            SmsManager.getDefault()!!
        }
}
