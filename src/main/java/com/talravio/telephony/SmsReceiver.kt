/*
 * Handles incoming SMS broadcasts, joins the parts of a multipart message into one body, and
 * passes sender and body to the SMS macros on a worker thread.
 */
package com.talravio.telephony

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import android.telephony.SmsMessage
import android.util.Log

class SmsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Ignores any broadcast that is not an incoming SMS.
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return
        val messages: Array<SmsMessage>? = try {
            Telephony.Sms.Intents.getMessagesFromIntent(intent)
        } catch (exc: Exception) {
            Log.w(TAG, "could not parse SMS", exc)
            return
        }
        if (messages.isNullOrEmpty()) return
        // All parts of one message share a sender, so the first part's address is used.
        val sender = messages.first().originatingAddress.orEmpty()
        // Parts are joined without a separator, e.g. "Hel" and "lo" give "Hello".
        val body = messages.joinToString(separator = "") { it.messageBody.orEmpty() }

        // Dispatch off the main thread, keeping the broadcast alive with goAsync().
        val pending = goAsync()
        // pending.finish() runs in finally, so the broadcast ends even when dispatch throws.
        Thread {
            try {
                CallMacroDispatcher.handleSmsReceived(context.applicationContext, sender, body)
            } catch (exc: Exception) {
                Log.w(TAG, "sms macro dispatch failed", exc)
            } finally {
                pending.finish()
            }
        }.start()
    }

    companion object {
        private const val TAG = "SmsReceiver"
    }
}
