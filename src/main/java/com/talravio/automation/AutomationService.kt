/*
 * Runs user-defined macros stored as JSON files, one pooled worker thread per start request. Each
 * worker loads the macro, checks its conditions, runs its actions in order, then appends a
 * JSON-lines execution record and updates a last-run index. A companion-level lock guards two
 * things: the set of running macro ids, which drops a request for a macro that is still running,
 * and the newest finished start id, which stops the service once nothing is left running. Step
 * outputs are kept by index in an ExecutionContext and can feed later actions, and text settings
 * are expanded by VariableSubstitution before use.
 */
package com.talravio.automation

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log
import com.talravio.R
import com.talravio.automation.actions.HardwareActionHandler
import com.talravio.automation.actions.SensorActionHandler
import com.talravio.telephony.CallRegistry
import com.talravio.telephony.GuardInCallService
import com.talravio.telephony.SmsSender
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Foreground service that executes macros on trigger.
 *
 * Each execution runs as a worker on a shared thread pool.
 */
class AutomationService : Service() {

    /**
     * Intent keys plus the process-wide state that every worker and every start request share.
     */
    companion object {
        const val EXTRA_MACRO_PATH = "macro_path"
        const val EXTRA_MACRO_ID = "macro_id"
        const val EXTRA_TRIGGER_TYPE = "trigger_type"

        private const val CHANNEL_ID = "automation_execution"
        private const val NOTIFICATION_ID = 2001

        /**
         * Held in the companion, so the lock and the running set are shared by every instance in
         * the process. Both the duplicate check in onStartCommand and checkAndStop synchronize on
         * this lock.
         */
        private val lock = Any()
        /**
         * Entries are the effective id worked out in onStartCommand, not the raw extra. Each
         * worker removes its entry in a finally block.
         */
        private val runningMacros = mutableSetOf<String>() // macroIds currently executing

        /** Starts the service in the foreground to run the macro at [macroPath]. */
        fun start(context: Context, macroPath: String, macroId: String?, triggerType: String?) {
            // A null macroId or triggerType is stored as a null extra and later defaults to "" or
            // "unknown". The service calls startForeground in onCreate, as a foreground start
            // requires.
            context.startForegroundService(Intent(context, AutomationService::class.java).apply {
                putExtra(EXTRA_MACRO_PATH, macroPath)
                putExtra(EXTRA_MACRO_ID, macroId)
                putExtra(EXTRA_TRIGGER_TYPE, triggerType)
            })
        }
    }

    /**
     * A cached pool creates threads on demand, so macros run in parallel with no upper bound on
     * concurrent runs.
     */
    private val executor = Executors.newCachedThreadPool()
    /**
     * Set only in onCreate. While it is false, every start request is stopped at once without
     * running anything.
     */
    private var foregroundOk = false
    /**
     * Only ever raised, through maxOf in checkAndStop.
     */
    private var lastStartId = 0 // newest start id whose run has ended

    override fun onCreate() {
        super.onCreate()
        // On Android O and later the channel must exist before startForeground posts a
        // notification on it.
        ensureChannel()
        try {
            // If the platform refuses the foreground start, the exception is logged and
            // foregroundOk stays false.
            startForeground(NOTIFICATION_ID, buildNotification("Automation engine running"))
            foregroundOk = true
        } catch (e: Exception) {
            Log.w("AutomationService", "startForeground refused", e)
            foregroundOk = false
        }
    }

    /**
     * Validates the request, hands the run to the pool and returns at once. The service's stop is
     * decided later by checkAndStop.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!foregroundOk) return stopNotSticky(startId)
        // A null intent, or one without a path, never reaches a worker, so its start id is stopped
        // right here.
        intent ?: return stopNotSticky(startId)

        val macroPath = intent.getStringExtra(EXTRA_MACRO_PATH) ?: return stopNotSticky(startId)
        // An empty id means the id is derived from the file on the worker thread.
        val macroId = intent.getStringExtra(EXTRA_MACRO_ID) ?: ""
        val triggerType = intent.getStringExtra(EXTRA_TRIGGER_TYPE) ?: "unknown"

        executor.execute {
            // Derivation example: macroId "" and a file containing {"id":"m1"} gives "m1". A file
            // with no id, or one that cannot be read or parsed, falls back to the path itself.
            val effectiveId = macroId.ifEmpty {
                try {
                    val json = JSONObject(File(macroPath).readText())
                    json.optString("id", macroPath)
                } catch (_: Exception) { macroPath }
            }

            // The contains check and the add happen under a single lock hold, so two workers for
            // the same id cannot both pass.
            synchronized(lock) {
                if (runningMacros.contains(effectiveId)) {
                    // Skip duplicate execution
                    checkAndStop(startId)
                    // The skipped run still reports its start id as ended. The original run keeps
                    // the set non-empty, so the service does not stop yet.
                    return@execute
                }
                runningMacros.add(effectiveId)
            }

            // The finally block frees the id and checks for a stop even when executeMacro throws.
            try {
                executeMacro(macroPath, effectiveId, triggerType)
            } finally {
                synchronized(lock) { runningMacros.remove(effectiveId) }
                // Called after the removal, so the emptiness check sees that this run is gone.
                checkAndStop(startId)
            }
        }

        // With START_NOT_STICKY, the system does not restart the service just to redeliver a null
        // intent after killing it.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Interrupts running workers. Their finally blocks still free their ids.
        executor.shutdownNow()
        super.onDestroy()
    }

    // ── Core Executor ─────────────────────────────────────────

    private fun executeMacro(macroPath: String, macroId: String, triggerType: String) {
        val file = File(macroPath)
        // A missing or unparsable file returns with no log record and no index update.
        if (!file.exists()) return

        val macro = try { JSONObject(file.readText()) } catch (_: Exception) { return }
        val settings = macro.optJSONObject("executionSettings") ?: JSONObject()
        val continueOnError = settings.optBoolean("continueOnError", false)

        // The name falls back to the id. It also selects which log file the record goes to.
        val macroName = macro.optString("name", macroId)
        val log = ExecutionLog(macroId, macroName, triggerType, System.currentTimeMillis())

        // Evaluate conditions
        val conditions = macro.optJSONArray("conditions") ?: JSONArray()
        // When conditions fail, a record is written but the last-run index is left untouched.
        if (!evaluateConditions(conditions, log)) {
            log.finish(false, "conditions_not_met")
            writeLog(macroPath, log)
            return
        }

        // Execute actions
        val actions = macro.optJSONArray("actions") ?: JSONArray()
        val results = ExecutionContext()

        for (i in 0 until actions.length()) {
            // A non-object entry is skipped, but i still advances, so step_i keys always match
            // positions in the actions array.
            val action = actions.optJSONObject(i) ?: continue
            val type = action.optString("type")
            val config = action.optJSONObject("configuration") ?: JSONObject()
            // Each action's own onError wins. When absent, the macro-wide continueOnError picks
            // "continue" or "stop".
            val onError = action.optString("onError", if (continueOnError) "continue" else "stop")

            // A thrown exception becomes an ordinary failure, so it is handled by the same onError
            // rule.
            val actionResult = try {
                executeAction(type, config, results, macro)
            } catch (e: Exception) {
                ActionResult.fail(e.message ?: e.toString())
            }
            if (actionResult.success) {
                log.addStep(type, true, actionResult.output, null)
                // Only successful outputs are stored, so later steps and collectAllResults see no
                // entry for failed steps.
                results.putResult(i, actionResult.output)
            } else {
                log.addStep(type, false, null, actionResult.error)
                // "stop" always halts and "continue" always goes on. Any other value goes on only
                // if continueOnError is true. Example: continueOnError=false with onError="skip"
                // halts; with continueOnError=true it continues.
                if (onError == "stop" || (!continueOnError && onError != "continue")) {
                    log.finish(false, "action_failed: $type")
                    writeLog(macroPath, log)
                    updateIndex(macroId)
                    return
                }
                // Otherwise keep going with the next action
            }
        }

        // A run reaches this point when every action succeeded or each failure was allowed to
        // continue.
        log.finish(true)
        writeLog(macroPath, log)
        updateIndex(macroId)
    }

    /**
     * An empty list passes. A failing condition fails the whole check unless its operator is "or";
     * a failing "or" condition is ignored. Example: [A or → false, B and → true] gives true, while
     * [B and → false] gives false.
     */
    private fun evaluateConditions(conditions: JSONArray, log: ExecutionLog): Boolean {
        if (conditions.length() == 0) return true
        for (i in 0 until conditions.length()) {
            // Non-object entries are skipped and count as neither pass nor fail.
            val cond = conditions.optJSONObject(i) ?: continue
            val type = cond.optString("type")
            val operator = cond.optString("operator", "and")
            val config = cond.optJSONObject("configuration") ?: JSONObject()

            val pass = evaluateCondition(type, config)
            if (!pass && operator != "or") return false
            // "or" conditions: if pass=false but operator=or, continue checking
        }
        return true
    }

    private fun evaluateCondition(type: String, config: JSONObject): Boolean {
        return when (type) {
            "device.charging", "device.battery.isCharging" -> {
                val battery = SensorActionHandler.getBattery(this)
                battery.optBoolean("isCharging", false)
            }
            "device.battery.above" -> {
                val battery = SensorActionHandler.getBattery(this)
                // With no level reported, the default of 100 passes any threshold up to 100. The
                // default threshold of 0 passes any level.
                battery.optInt("level", 100) >= config.optInt("threshold", 0)
            }
            "device.battery.below" -> {
                val battery = SensorActionHandler.getBattery(this)
                // The defaults mirror the above case: a missing level reads as 0, and the default
                // threshold is 100.
                battery.optInt("level", 0) <= config.optInt("threshold", 100)
            }
            "time.between" -> {
                val now = Calendar.getInstance()
                val nowMinutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
                // Times become minutes since midnight, inclusive at both ends. The defaults
                // 0..1439 cover the whole day. Example: 22:00–06:00 gives from 1320 and to 360;
                // 23:30 (1410) passes and 12:00 (720) fails.
                val fromMin = config.optInt("fromHour", 0) * 60 + config.optInt("fromMinute", 0)
                val toMin = config.optInt("toHour", 23) * 60 + config.optInt("toMinute", 59)
                // A range whose end is before its start spans midnight.
                if (fromMin <= toMin) nowMinutes in fromMin..toMin
                else nowMinutes >= fromMin || nowMinutes <= toMin
            }
            else -> true // Unknown conditions pass by default
        }
    }

    private fun executeAction(
        type: String,
        config: JSONObject,
        results: ExecutionContext,
        macro: JSONObject
    ): ActionResult {
        // Unknown types return success with a marker string, so they never trigger onError
        // handling.
        return when (type) {
            "file.saveTxt" -> {
                // The placeholders are expanded first, and the path check in outputFile then runs
                // on the resolved name.
                val filename = config.optString("filename", "output-{{timestamp}}.txt")
                val resolved = VariableSubstitution.substitute(filename, results, macro)
                val dir = config.optString("directory", "Documents")
                // A null result means the resolved path would leave the outputs folder, and the
                // action fails without writing.
                val full = outputFile(dir, resolved)
                    ?: return ActionResult.fail("invalid output path: $dir/$resolved")
                val content = config.optString("content", "")
                val resolvedContent = VariableSubstitution.substitute(content, results, macro)
                // Overwrites any existing file with the same name.
                full.writeText(resolvedContent)
                ActionResult.ok(full.absolutePath)
            }
            "file.saveJson" -> {
                val filename = config.optString("filename", "output-{{timestamp}}.json")
                val resolved = VariableSubstitution.substitute(filename, results, macro)
                val dir = config.optString("directory", "Documents")
                val full = outputFile(dir, resolved)
                    ?: return ActionResult.fail("invalid output path: $dir/$resolved")
                // A given content is written verbatim, with no placeholder expansion. Without it,
                // all earlier step outputs are written as JSON indented by 2.
                val content = if (config.has("content")) {
                    config.optString("content", "{}")
                } else {
                    results.collectAllResults().toString(2)
                }
                full.writeText(content)
                ActionResult.ok(full.absolutePath)
            }
            "file.saveCsv" -> {
                val filename = config.optString("filename", "output-{{timestamp}}.csv")
                val resolved = VariableSubstitution.substitute(filename, results, macro)
                val dir = config.optString("directory", "Documents")
                val full = outputFile(dir, resolved)
                    ?: return ActionResult.fail("invalid output path: $dir/$resolved")
                val content = config.optString("content", "")
                val resolvedContent = VariableSubstitution.substitute(content, results, macro)
                val headerStr = config.optString("header", "")
                // The header is written only when the file is new. Later runs append rows, so
                // repeated runs build up one CSV.
                if (headerStr.isNotEmpty() && !full.exists()) {
                    full.writeText("$headerStr\n$resolvedContent\n")
                } else {
                    full.appendText("$resolvedContent\n")
                }
                ActionResult.ok(full.absolutePath)
            }
            "file.append" -> {
                val filename = config.optString("filename", "")
                // The check runs on the raw name. A name that only becomes empty after
                // substitution is not caught here.
                if (filename.isEmpty()) return ActionResult.fail("filename is required")
                val resolved = VariableSubstitution.substitute(filename, results, macro)
                val dir = config.optString("directory", "Documents")
                val full = outputFile(dir, resolved)
                    ?: return ActionResult.fail("invalid output path: $dir/$resolved")
                val content = config.optString("content", "")
                val resolvedContent = VariableSubstitution.substitute(content, results, macro)
                full.appendText("$resolvedContent\n")
                ActionResult.ok(full.absolutePath)
            }
            "file.read" -> {
                val path = config.optString("path", "")
                val resolved = VariableSubstitution.substitute(path, results, macro)
                if (resolved.isEmpty()) return ActionResult.fail("path is required")
                val file = File(resolved)
                if (!file.exists()) return ActionResult.fail("file not found: $resolved")
                // The whole file text becomes the step output, which later steps can reach through
                // collectAllResults.
                ActionResult.ok(file.readText())
            }
            "http.get" -> httpRequest("GET", config, results, macro, false)
            "http.post" -> httpRequest("POST", config, results, macro, true)
            "http.put" -> httpRequest("PUT", config, results, macro, true)
            "http.patch" -> httpRequest("PATCH", config, results, macro, true)
            "http.delete" -> httpRequest("DELETE", config, results, macro, false)
            "device.notify" -> {
                // Title and body are both expanded. The handler's returned value is stored through
                // its toString.
                val title = config.optString("title", "Automation")
                val resolvedTitle = VariableSubstitution.substitute(title, results, macro)
                val body = config.optString("body", "")
                val resolvedBody = VariableSubstitution.substitute(body, results, macro)
                val output = HardwareActionHandler.showNotification(this, resolvedTitle, resolvedBody)
                ActionResult.ok(output.toString())
            }
            "device.vibrate", "vibrate" -> {
                // The duration defaults to 500 ms. A pattern, if any, is read from the same
                // configuration by the handler.
                val durationMs = config.optLong("duration", 500)
                val pattern = HardwareActionHandler.parsePattern(config)
                val output = HardwareActionHandler.vibrate(this, durationMs, pattern)
                ActionResult.ok(output.toString())
            }
            "device.flashlight.on" -> {
                val output = HardwareActionHandler.flashlightOn(this)
                ActionResult.ok(output.toString())
            }
            "device.flashlight.off" -> {
                val output = HardwareActionHandler.flashlightOff(this)
                ActionResult.ok(output.toString())
            }
            "device.getInfo" -> {
                // The sensor actions take no configuration. Each stores its handler's result as
                // text for later steps.
                val info = SensorActionHandler.getDeviceInfo()
                ActionResult.ok(info.toString())
            }
            "device.getBattery" -> {
                val battery = SensorActionHandler.getBattery(this)
                ActionResult.ok(battery.toString())
            }
            "device.getNetwork", "device.getNetworkInfo" -> {
                val net = SensorActionHandler.getNetworkInfo(this)
                ActionResult.ok(net.toString())
            }
            "device.getStorageInfo" -> {
                val storage = SensorActionHandler.getStorageInfo(this)
                ActionResult.ok(storage.toString())
            }
            "sms.send" -> {
                val to = config.optString("to", "")
                val resolvedTo = VariableSubstitution.substitute(to, results, macro)
                val message = config.optString("message", "")
                val resolvedMessage = VariableSubstitution.substitute(message, results, macro)
                // A blank recipient after substitution fails the step instead of calling the
                // sender.
                if (resolvedTo.isNullOrBlank()) {
                    ActionResult.fail("sms.send requires 'to'")
                } else {
                    ActionResult.ok(SmsSender.send(this, resolvedTo, resolvedMessage).toString())
                }
            }
            "call.answer" -> { CallRegistry.answerCurrent(); ActionResult.ok("answered") }
            "call.end" -> { CallRegistry.endCurrent(); ActionResult.ok("ended") }
            "call.decline" -> ActionResult.ok(CallRegistry.rejectCurrent().toString())
            "call.silence" -> ActionResult.ok(GuardInCallService.silenceRinger().toString())
            else -> ActionResult.ok("unsupported_action: $type (skipped)")
        }
    }

    // ── File I/O Helpers ───────────────────────────────────────

    private fun resolveOutputDir(subdir: String): File {
        // Creates the folder chain on demand. The return value of mkdirs is not checked.
        val base = File(filesDir, "MobileAutomation/Outputs/$subdir")
        base.mkdirs()
        return base
    }

    private fun outputFile(subdir: String, name: String): File? {
        // Canonical paths resolve ".." segments. Example: subdir "Documents" with name "../../x"
        // resolves to MobileAutomation/x, which lacks the root prefix, so null is returned.
        val root = File(filesDir, "MobileAutomation/Outputs").canonicalPath
        val dirPath = File(root, subdir).canonicalPath
        val filePath = File(dirPath, name).canonicalPath
        val prefix = root + File.separator
        // The directory may be the root itself (subdir ""), but the file must lie strictly below
        // root. So "" with "a.txt" passes.
        if (dirPath != root && !dirPath.startsWith(prefix)) return null
        if (!filePath.startsWith(prefix)) return null
        // The returned File is built from the unresolved strings after its directory has been
        // created.
        return File(resolveOutputDir(subdir), name)
    }

    // ── HTTP Client ────────────────────────────────────────────

    private fun httpRequest(
        method: String,
        config: JSONObject,
        results: ExecutionContext,
        macro: JSONObject,
        hasBody: Boolean
    ): ActionResult {
        val url = VariableSubstitution.substitute(
            config.optString("url", ""), results, macro
        )
        // The URL is expanded before this check, so a template that resolves to empty fails here.
        if (url.isEmpty()) return ActionResult.fail("url is required")

        var conn: HttpURLConnection? = null
        return try {
            // A URL whose connection is not an HttpURLConnection throws on the cast and becomes a
            // failed step through the catch.
            conn = URL(url).openConnection() as HttpURLConnection
            conn.requestMethod = method
            // Connect and read each time out after 15 seconds.
            conn.connectTimeout = 15_000
            conn.readTimeout = 15_000
            // Set before the custom headers, so a configured User-Agent header replaces it.
            conn.setRequestProperty("User-Agent", "qPhone-Automation/1.0")

            val headers = config.optJSONObject("headers") ?: JSONObject()
            for (key in headers.keys()) {
                conn.setRequestProperty(key, headers.optString(key))
            }

            if (hasBody) {
                val body = config.optString("body", "")
                // An empty body sends all earlier step outputs as compact JSON. A given body is
                // expanded instead.
                val resolvedBody = if (body.isEmpty()) {
                    results.collectAllResults().toString()
                } else {
                    VariableSubstitution.substitute(body, results, macro)
                }
                val contentType = config.optString("contentType", "application/json")
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", contentType)
                // The body is sent as UTF-8 bytes whatever the content type says.
                conn.outputStream.use { it.write(resolvedBody.toByteArray(Charsets.UTF_8)) }
            }

            // Reading the status code performs the exchange if the request has not run yet.
            val code = conn.responseCode
            val body = try {
                // Codes of 400 and above read the error stream, which can be null; the body is
                // then "". Read errors also give "".
                val stream = if (code < 400) conn.inputStream else conn.errorStream
                stream?.bufferedReader()?.readText() ?: ""
            } catch (_: Exception) { "" }

            val result = JSONObject().apply {
                put("statusCode", code)
                // Any status, including 500, counts as success; the code is reported in the
                // output. The body keeps at most 4096 characters.
                put("body", body.take(4096))
            }
            ActionResult.ok(result.toString())
        } catch (e: Exception) {
            ActionResult.fail(e.message ?: "http_error")
        } finally {
            // Runs on success and on failure alike. conn is null only if opening the connection
            // failed.
            conn?.disconnect()
        }
    }

    // ── Execution Log Output ───────────────────────────────────

    private fun writeLog(macroPath: String, log: ExecutionLog) {
        try {
            val logDir = File(filesDir, "MobileAutomation/Executions/execution-logs")
            logDir.mkdirs()
            // Example: the name "Morning Backup!" maps to "Morning_Backup_". Names that map to the
            // same string share a single log file.
            val safeName = log.macroName.replace(Regex("[^A-Za-z0-9_-]"), "_").take(40)
            val logFile = File(logDir, "$safeName.jsonl")
            // One JSON record per line. Any I/O error is swallowed, so logging never fails a run.
            logFile.appendText(log.toJson().toString() + "\n")
        } catch (_: Exception) {}
    }

    private fun updateIndex(macroId: String) {
        try {
            // The index is closed after the call, and errors are ignored, so they never affect the
            // run's outcome.
            MacroIndex(this).use { index ->
                index.setLastRun(macroId, System.currentTimeMillis())
            }
        } catch (_: Exception) {}
    }

    // ── Notification ───────────────────────────────────────────

    private fun buildNotification(text: String): Notification {
        // O and later need the channel-based builder; older versions use the deprecated
        // constructor.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(this, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(this)
        }.apply {
            setContentTitle("qPhone Automation")
            setContentText(text)
            setSmallIcon(R.drawable.ic_stat_qphone)
            // Ongoing, so the user cannot swipe it away while the service runs.
            setOngoing(true)
        }.build()
    }

    private fun ensureChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(NotificationManager::class.java)
            // Created only once. Later launches leave an existing channel's settings as they are.
            if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                nm.createNotificationChannel(
                    NotificationChannel(CHANNEL_ID, "Automation Engine",
                        NotificationManager.IMPORTANCE_LOW).apply {
                        setShowBadge(false)
                    }
                )
            }
        }
    }

    private fun stopNotSticky(startId: Int): Int {
        // Used for requests that never reach a worker, so no running-set bookkeeping is needed.
        stopSelf(startId); return START_NOT_STICKY
    }

    /** stopSelf ignores an older start id, so the newest one that has ended is passed. */
    private fun checkAndStop(startId: Int) {
        synchronized(lock) {
            // Example: starts 1 and 2 run, and 2 ends first, giving lastStartId 2 while 1 is still
            // running. When 1 ends, stopSelf(2) is called. If start 3 has already arrived, that
            // call is ignored.
            lastStartId = maxOf(lastStartId, startId)
            // The service stops only when no macro is running.
            if (runningMacros.isEmpty()) {
                stopSelf(lastStartId)
            }
        }
    }

    // ── Data Types ─────────────────────────────────────────────

    class ExecutionContext {
        /**
         * Keys are action positions, not success counts.
         */
        private val results = mutableMapOf<Int, String>()

        fun putResult(idx: Int, output: String?) {
            // Null outputs are not stored.
            output?.let { results[idx] = it }
        }

        fun collectAllResults(): JSONObject {
            val obj = JSONObject()
            // An output that parses as a JSON object is nested as an object; anything else, such
            // as a file path or a JSON array, is stored as a plain string under step_i.
            for ((idx, value) in results) {
                try { obj.put("step_$idx", JSONObject(value)) }
                catch (_: Exception) { obj.put("step_$idx", value) }
            }
            return obj
        }
    }

    class ExecutionLog(
        val macroId: String,
        val macroName: String,
        val triggerType: String,
        val startedAt: Long
    ) {
        /**
         * Zero means finish was never called.
         */
        private var finishedAt: Long = 0
        private var success = false
        private var reason: String? = null
        private val steps = mutableListOf<JSONObject>()

        fun addStep(type: String, success: Boolean, output: String? = null, error: String? = null) {
            steps.add(JSONObject().apply {
                put("type", type)
                put("success", success)
                if (output != null) put("output", output)
                if (error != null) put("error", error)
            })
        }

        fun finish(success: Boolean, reason: String? = null) {
            finishedAt = System.currentTimeMillis()
            this.success = success
            this.reason = reason
        }

        fun toJson(): JSONObject {
            // A new formatter is built on each call, so nothing is shared between threads.
            val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
                .apply { timeZone = TimeZone.getTimeZone("UTC") }
            return JSONObject().apply {
                put("macroId", macroId)
                put("triggerType", triggerType)
                put("startedAt", fmt.format(Date(startedAt)))
                // An unfinished log shows the current time, and its duration below is clamped to 0
                // instead of going negative.
                put("finishedAt", fmt.format(Date(if (finishedAt > 0) finishedAt else System.currentTimeMillis())))
                put("durationMs", (finishedAt - startedAt).coerceAtLeast(0))
                put("success", success)
                // The macro name is not part of the record; it only selects the log file.
                if (reason != null) put("reason", reason)
                put("steps", JSONArray(steps))
            }
        }
    }

    data class ActionResult(
        val success: Boolean,
        val output: String? = null,
        val error: String? = null
    ) {
        companion object {
            /**
             * ok always carries output and fail always carries an error, matching how executeMacro
             * reads them.
             */
            fun ok(output: String) = ActionResult(true, output, null)
            fun fail(error: String) = ActionResult(false, null, error)
        }
    }

    object VariableSubstitution {
        // Made for each use: SimpleDateFormat is not thread-safe and macros run in parallel.
        private val fmt get() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
        /**
         * Unlike the UTC timestamp, the date parts use the device's default time zone, so near
         * midnight the two can name different days.
         */
        private val dateFmt get() = SimpleDateFormat("yyyy-MM-dd", Locale.US)

        fun substitute(template: String, ctx: ExecutionContext, macro: JSONObject): String {
            // One instant is shared by every placeholder, so the date parts and the timestamp
            // agree within a single call.
            val now = Date()
            val vars = macro.optJSONObject("variables") ?: JSONObject()
            var result = template

            result = result.replace("{{timestamp}}", fmt.format(now))
            result = result.replace("{{date}}", dateFmt.format(now))
            result = result.replace("{{year}}", SimpleDateFormat("yyyy", Locale.US).format(now))
            result = result.replace("{{month}}", SimpleDateFormat("MM", Locale.US).format(now))
            result = result.replace("{{day}}", SimpleDateFormat("dd", Locale.US).format(now))
            // The model is cleaned the same way log names are. The macro name on the next line is
            // inserted without cleaning.
            result = result.replace("{{device_model}}", Build.MODEL.replace(Regex("[^A-Za-z0-9_-]"), "_"))
            result = result.replace("{{macro_name}}", macro.optString("name", "macro"))

            // Macro variables
            for (key in vars.keys()) {
                // Built-ins are replaced first, so a variable with a built-in's name finds nothing
                // left to replace. Placeholders with no matching variable stay as written.
                result = result.replace("{{$key}}", vars.optString(key, ""))
            }

            return result
        }
    }
}
