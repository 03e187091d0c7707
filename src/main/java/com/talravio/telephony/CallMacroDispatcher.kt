package com.talravio.telephony

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.telecom.Call
import android.telecom.VideoProfile
import android.util.Log
import com.talravio.R
import com.talravio.automation.MacroIndex
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Runs `communication.incoming_call`, `communication.missed_call` and
 * `communication.sms.received` automations.
 *
 * Actions handled: `call.decline` (hang up), `call.answer`, `call.end`, `call.silence`,
 * `sms.send`, `device.notify`. Template variables `{{caller}}` / `{{number}}` and time vars are
 * substituted into SMS bodies / notification text.
 */
object CallMacroDispatcher {

    private const val TAG = "CallMacroDispatcher"

    data class Decision(val declined: Boolean)

    /**
     * Evaluate every enabled macro with a matching `communication.incoming_call` trigger against
     * [call]/[rawNumber] and run its actions. Returns [Decision] so the caller knows whether the
     * call was declined or ended.
     */
    fun handleIncomingCall(context: Context, call: Call, rawNumber: String?): Decision {
        val number = rawNumber.orEmpty()
        var declined = false
        forEachMatchingMacro(
            context, "communication.incoming_call",
            matcher = { cfg -> callerMatches(cfg, context, number) },
            run = { json ->
                if (runCallActions(context, call, number, json.optJSONArray("actions"))) {
                    declined = true
                }
            }
        )
        return Decision(declined)
    }

    /**
     * `communication.missed_call` — the `match` config option (`all`/`contacts`/`unknown`) and
     * an optional `numbers` list gate each macro individually. Actions: `device.notify` and
     * `sms.send` — there is no live `Call` handle to control.
     */
    fun handleMissedCall(context: Context, rawNumber: String?) {
        val number = rawNumber.orEmpty()
        val vars = mapOf("caller" to number, "number" to number)
        forEachMatchingMacro(
            context, "communication.missed_call",
            matcher = { cfg -> callerMatches(cfg, context, number) },
            run = { json -> runNonCallActions(context, json.optJSONArray("actions"), number, vars) }
        )
    }

    /**
     * `communication.sms.received` — fired when an SMS is received. The `senders` list and an
     * optional case-insensitive `keyword` gate each macro. Actions run like missed-call:
     * `device.notify` and `sms.send` only. Template variables `{{sender}}`/`{{number}}` and
     * `{{message}}`/`{{body}}` substitute into notification/SMS text.
     */
    fun handleSmsReceived(context: Context, sender: String?, body: String?) {
        val number = sender.orEmpty()
        val msg = body.orEmpty()
        val vars = mapOf(
            "sender" to number, "number" to number,
            "message" to msg, "body" to msg
        )
        forEachMatchingMacro(
            context, "communication.sms.received",
            matcher = { cfg -> smsMatches(cfg, number, msg) },
            run = { json -> runNonCallActions(context, json.optJSONArray("actions"), number, vars) }
        )
    }

    /**
     * Walk enabled macros; for the first trigger of [triggerType] whose configuration passes
     * [matcher], gate on conditions and hand the macro to [run]. Failures are logged.
     */
    private inline fun forEachMatchingMacro(
        context: Context,
        triggerType: String,
        matcher: (JSONObject?) -> Boolean,
        run: (JSONObject) -> Unit
    ) {
        try {
            val enabled = MacroIndex(context).use { index -> index.getEnabled() }
            for (macro in enabled) {
                val json = readMacro(macro.path) ?: continue
                val triggers = json.optJSONArray("triggers") ?: continue
                for (i in 0 until triggers.length()) {
                    val t = triggers.optJSONObject(i) ?: continue
                    if (t.optString("type") != triggerType) continue
                    if (!matcher(t.optJSONObject("configuration"))) continue
                    if (conditionsPass(json.optJSONArray("conditions"))) run(json)
                    break
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "macro dispatch failed for $triggerType", e)
        }
    }

    private fun readMacro(path: String): JSONObject? = try {
        JSONObject(File(path).readText())
    } catch (e: Exception) {
        null
    }

    private fun hasTrigger(macro: JSONObject, type: String, matcher: (JSONObject?) -> Boolean): Boolean {
        val triggers = macro.optJSONArray("triggers") ?: return false
        for (i in 0 until triggers.length()) {
            val t = triggers.optJSONObject(i) ?: continue
            if (t.optString("type") == type && matcher(t.optJSONObject("configuration"))) return true
        }
        return false
    }

    /**
     * `communication.sms.received` matcher: `senders` (phone-number list) and an optional
     * case-insensitive `keyword` substring.
     */
    private fun smsMatches(config: JSONObject?, sender: String, body: String): Boolean {
        if (config == null) return true
        val senders = config.optJSONArray("senders")
        if (senders != null && senders.length() > 0 && !numberInList(sender, senders)) return false
        val keyword = config.optString("keyword", "")
        if (keyword.isNotBlank() && !body.contains(keyword, ignoreCase = true)) return false
        return true
    }

    /**
     * Caller matcher: `match` (`all`/`contacts`/`unknown`) checks the contacts, then an optional
     * `numbers` list is compared via [numberInList].
     */
    private fun callerMatches(config: JSONObject?, context: Context, number: String): Boolean {
        if (config == null) return true
        val match = config.optString("match", "all")
        when (match) {
            "unknown" -> if (isContact(context, number)) return false
            "contacts" -> if (!isContact(context, number)) return false
        }
        val numbers = config.optJSONArray("numbers")
        if (numbers == null || numbers.length() == 0) return true
        return numberInList(number, numbers)
    }

    /**
     * Number-list match on digits-only forms; both the `27…` and `0…` forms of the number are
     * tried. A trailing `*` on a list entry is a prefix wildcard.
     */
    private fun numberInList(number: String, list: JSONArray): Boolean {
        val variants = mutableSetOf(number.filter { it.isDigit() })
        val digits = number.filter { it.isDigit() }
        if (digits.startsWith("27") && digits.length == 11) variants.add("0" + digits.drop(2))
        if (digits.startsWith("0") && digits.length == 10) variants.add("27" + digits.drop(1))
        for (i in 0 until list.length()) {
            val configured = list.optString(i).trim()
            val prefix = configured.endsWith("*")
            val c = configured.removeSuffix("*").filter { it.isDigit() }
            if (c.isEmpty()) continue
            for (v in variants) if (if (prefix) v.startsWith(c) else v == c) return true
        }
        return false
    }

    private fun isContact(context: Context, number: String): Boolean {
        if (number.isBlank()) return false
        return CallController.lookupContactName(context, number) != null
    }

    /**
     * A failing condition blocks the macro unless its `operator` is `or`; failing `or`
     * conditions are ignored.
     */
    private fun conditionsPass(conditions: JSONArray?): Boolean {
        if (conditions == null || conditions.length() == 0) return true
        for (i in 0 until conditions.length()) {
            val c = conditions.optJSONObject(i) ?: continue
            val op = c.optString("operator", "and")
            val value = evaluate(c.optString("type"), c.optJSONObject("configuration") ?: JSONObject())
            if (!value && op != "or") return false
        }
        return true
    }

    private fun evaluate(type: String, config: JSONObject): Boolean {
        when (type) {
            "time.between" -> {
                val now = Calendar.getInstance().let { it[Calendar.HOUR_OF_DAY] * 60 + it[Calendar.MINUTE] }
                val from = config.optInt("fromHour", 0) * 60 + config.optInt("fromMinute", 0)
                val to = config.optInt("toHour", 23) * 60 + config.optInt("toMinute", 59)
                return if (from <= to) now in from..to else (now >= from || now <= to)
            }
        }
        return true
    }

    /** Returns true if a decline or end action succeeded. */
    private fun runCallActions(context: Context, call: Call, number: String, actions: JSONArray?): Boolean {
        actions ?: return false
        var declined = false
        val vars = mapOf("caller" to number, "number" to number)
        for (i in 0 until actions.length()) {
            val a = actions.optJSONObject(i) ?: continue
            val cfg = a.optJSONObject("configuration") ?: JSONObject()
            when (a.optString("type")) {
                "call.decline" -> runCatching { call.reject(false, null) }.onSuccess { declined = true }
                "call.answer" -> runCatching { call.answer(VideoProfile.STATE_AUDIO_ONLY) }
                "call.end" -> runCatching { call.disconnect() }.onSuccess { declined = true }
                "call.silence" -> GuardInCallService.silenceRinger()
                "sms.send" -> sendSms(context, cfg, fallbackTo = number, vars = vars)
                "device.notify" -> notify(context, substitute(cfg.optString("title", "qPhone"), vars),
                    substitute(cfg.optString("body", ""), vars))
            }
        }
        return declined
    }

    /**
     * Run actions for a non-call trigger (missed-call / sms). Only `sms.send` and
     * `device.notify` are meaningful without a live `Call` handle; `call.*` actions are no-ops.
     */
    private fun runNonCallActions(context: Context, actions: JSONArray?, replyTo: String, vars: Map<String, String>) {
        actions ?: return
        for (i in 0 until actions.length()) {
            val a = actions.optJSONObject(i) ?: continue
            val cfg = a.optJSONObject("configuration") ?: JSONObject()
            when (a.optString("type")) {
                "sms.send" -> sendSms(context, cfg, fallbackTo = replyTo, vars = vars)
                "device.notify" -> notify(context, substitute(cfg.optString("title", "qPhone"), vars),
                    substitute(cfg.optString("body", ""), vars))
            }
        }
    }

    private fun sendSms(context: Context, cfg: JSONObject, fallbackTo: String, vars: Map<String, String>) {
        val to = cfg.optString("to", "").ifBlank { fallbackTo }
        val body = substitute(cfg.optString("message", ""), vars)
        if (to.isNotBlank() && body.isNotBlank()) SmsSender.send(context, to, body)
    }

    private fun substitute(template: String, vars: Map<String, String>): String {
        val now = Date()
        var out = template
            .replace("{{time}}", SimpleDateFormat("HH:mm", Locale.getDefault()).format(now))
            .replace("{{date}}", SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(now))
        vars.forEach { (k, v) -> out = out.replace("{{$k}}", v) }
        return out
    }

    private fun notify(context: Context, title: String, body: String) {
        try {
            val nm = context.getSystemService(NotificationManager::class.java) ?: return
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channelId = "qphone_call_automation"
                nm.createNotificationChannel(
                    NotificationChannel(channelId, "Call automations", NotificationManager.IMPORTANCE_DEFAULT)
                )
                nm.notify(
                    (System.currentTimeMillis() % 100000).toInt(),
                    Notification.Builder(context, channelId)
                        .setSmallIcon(R.drawable.ic_stat_qphone)
                        .setContentTitle(title).setContentText(body).build()
                )
            } else {
                @Suppress("DEPRECATION")
                nm.notify(
                    (System.currentTimeMillis() % 100000).toInt(),
                    Notification.Builder(context)
                        .setSmallIcon(R.drawable.ic_stat_qphone)
                        .setContentTitle(title).setContentText(body).build()
                )
            }
        } catch (e: Exception) { /* best-effort */ }
    }
}
