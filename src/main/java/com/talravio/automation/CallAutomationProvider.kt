/*
 * Exposes call-related automation rules to other apps through a content provider. query returns a
 * fixed registry of supported trigger and action names. call passes a method name through dispatch
 * to list, create, enable or disable, or delete rules. Each rule is a JSON macro file under
 * filesDir, recorded in a MacroIndex entry and scheduled or cancelled with TriggerScheduler. The
 * write branches keep these in step by writing the file first, then scheduling, then updating the
 * index. Every dispatch result is a JSON string, and failures are returned as an {"error": ...}
 * object rather than thrown.
 */
package com.talravio.automation

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle

import java.io.File

import org.json.JSONArray
import org.json.JSONObject

class CallAutomationProvider : ContentProvider() {
    override fun onCreate(): Boolean = true
    /**
     * Ignores uri, projection, selection and sort order: the cursor always has one row and one
     * "result" column holding the registry JSON.
     */
    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor {
        val cursor = MatrixCursor(arrayOf("result"))
        cursor.addRow(arrayOf(dispatch("getRegistry", null, null)))
        return cursor
    }
    override fun getType(uri: Uri) = "application/json"
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ) = 0

    /**
     * enforceCallingPermission throws SecurityException when the calling app lacks the permission.
     * It sits outside dispatch's try block, so that exception reaches the caller instead of
     * becoming an error JSON.
     */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        context?.enforceCallingPermission(
            "com.qwabi.qphone.permission.CALL_AUTOMATIONS",
            "qPhone call automation access requires the shared Larkspur signing certificate"
        )
        return Bundle().apply { putString("result", dispatch(method, arg, extras)) }
    }

    /**
     * Returns "{}" when the provider has no context. Any exception raised in a branch, including
     * require/error failures and JSON parse errors, is caught and returned as {"error": message},
     * or "Invalid request" when the message is null.
     */
    private fun dispatch(method: String, arg: String?, extras: Bundle?): String {
        val ctx = context ?: return "{}"
        return try {
            when (method) {
                "getRegistry" -> JSONObject()
                    .put("providerVersion", 1)
                    .put("triggers", JSONArray().put("communication.incoming_call").put("communication.missed_call"))
                    .put("actions", JSONArray().put("call.decline").put("call.silence").put("sms.send").put("device.notify"))
                    .toString()
                "listRules" -> {
                    val rules = JSONArray()
                    // Only index entries whose trigger summary names an incoming- or missed-call
                    // trigger are read. A missing file or one that is not valid JSON is skipped by
                    // runCatching, so the list can be shorter than the number of matching entries.
                    MacroIndex(ctx).use { index ->
                        index.getAll().filter { it.triggerSummary.orEmpty().contains("communication.incoming_call") || it.triggerSummary.orEmpty().contains("communication.missed_call") }
                            .forEach { entry -> runCatching { rules.put(JSONObject(File(entry.path).readText())) } }
                    }
                    JSONObject().put("rules", rules).toString()
                }
                "upsertRule" -> {
                    // The rule JSON is taken from arg first, then from the "rule" extra.
                    val rule = JSONObject(arg ?: extras?.getString("rule") ?: error("Missing rule"))
                    validate(rule)
                    // Characters other than letters, digits, underscore and hyphen are stripped,
                    // so "my rule#1" becomes "myrule1". An id made only of such characters ends up
                    // empty and is rejected.
                    val id = rule.getString("id").replace(Regex("[^a-zA-Z0-9_-]"), "")
                    require(id.isNotBlank()) { "Invalid id" }
                    // A missing "enabled" means disabled, so the file goes to the Disabled folder
                    // and any schedule is cancelled.
                    val enabled = rule.optBoolean("enabled", false)
                    val dir = File(ctx.filesDir, "MobileAutomation/Macros/${if (enabled) "Active" else "Disabled"}").also { it.mkdirs() }
                    val file = File(dir, "$id.macro")
                    file.writeText(rule.toString(2))
                    val triggers = rule.getJSONArray("triggers").toString()
                    val existing = MacroIndex(ctx).use { it.get(id) }
                    // If the rule was stored in the other folder before, for example enabled
                    // before and disabled now, the old file is removed so only one copy remains.
                    if (existing != null && existing.path != file.absolutePath) File(existing.path).delete()
                    if (enabled) TriggerScheduler.scheduleMacro(ctx, id, file.absolutePath, triggers) else TriggerScheduler.cancelMacro(ctx, id)
                    // The index entry gets a null lastRun and the current time as its creation
                    // time.
                    MacroIndex(ctx).use { it.upsert(MacroIndex.IndexEntry(id, file.absolutePath, enabled, triggers, null, null, System.currentTimeMillis())) }
                    JSONObject().put("ok", true).put("id", id).toString()
                }
                "setEnabled" -> {
                    val id = arg ?: extras?.getString("id") ?: error("Missing id")
                    // Bundle.getBoolean returns false for an absent key, so this error only fires
                    // when extras itself is null.
                    val enabled = extras?.getBoolean("enabled") ?: error("Missing enabled")
                    val entry = MacroIndex(ctx).use { it.get(id) } ?: error("Unknown rule")
                    val rule = JSONObject(File(entry.path).readText()).put("enabled", enabled)
                    validate(rule)
                    val dir = File(ctx.filesDir, "MobileAutomation/Macros/${if (enabled) "Active" else "Disabled"}").also { it.mkdirs() }
                    val file = File(dir, "$id.macro")
                    // A move between Active and Disabled copies the file with overwrite, then
                    // deletes the source. The copy is then overwritten with the updated JSON.
                    if (file.absolutePath != entry.path) { File(entry.path).copyTo(file, true); File(entry.path).delete() }
                    file.writeText(rule.toString(2))
                    val triggers = rule.getJSONArray("triggers").toString()
                    if (enabled) TriggerScheduler.scheduleMacro(ctx, id, file.absolutePath, triggers) else TriggerScheduler.cancelMacro(ctx, id)
                    // Unlike upsertRule, this keeps the existing lastRun and createdAt.
                    MacroIndex(ctx).use { it.upsert(MacroIndex.IndexEntry(id, file.absolutePath, enabled, triggers, null, entry.lastRun, entry.createdAt)) }
                    JSONObject().put("ok", true).toString()
                }
                "deleteRule" -> {
                    val id = arg ?: extras?.getString("id") ?: error("Missing id")
                    val entry = MacroIndex(ctx).use { it.get(id) }
                    // Cancellation runs even when the id has no index entry, so deleting an
                    // unknown id still reports ok.
                    TriggerScheduler.cancelMacro(ctx, id)
                    entry?.let { File(it.path).delete() }
                    MacroIndex(ctx).use { it.delete(id) }
                    JSONObject().put("ok", true).toString()
                }
                else -> JSONObject().put("error", "Unknown method").toString()
            }
        } catch (e: Exception) {
            JSONObject().put("error", e.message ?: "Invalid request").toString()
        }
    }

    /**
     * Throws, and dispatch catches it, in any of these cases: the triggers array is missing or
     * empty; a trigger or action type is outside the accepted sets; a condition is anything but
     * time.between; or outputs is non-empty. An element that is not a JSON object also makes
     * getJSONObject throw.
     */
    private fun validate(rule: JSONObject) {
        val triggerTypes = setOf("communication.incoming_call", "communication.missed_call")
        val actionTypes = setOf("call.decline", "call.silence", "sms.send", "device.notify")
        val triggers = rule.optJSONArray("triggers") ?: error("Call trigger required")
        require(triggers.length() > 0)
        repeat(triggers.length()) { require(triggerTypes.contains(triggers.getJSONObject(it).optString("type"))) { "qPhone accepts call triggers only" } }
        val actions = rule.optJSONArray("actions") ?: JSONArray()
        repeat(actions.length()) { require(actionTypes.contains(actions.getJSONObject(it).optString("type"))) { "Unsupported qPhone action" } }
        val conditions = rule.optJSONArray("conditions") ?: JSONArray()
        repeat(conditions.length()) { require(conditions.getJSONObject(it).optString("type") == "time.between") { "Only time window conditions are supported" } }
        require((rule.optJSONArray("outputs") ?: JSONArray()).length() == 0) { "Outputs are not supported by qPhone" }
    }
}
