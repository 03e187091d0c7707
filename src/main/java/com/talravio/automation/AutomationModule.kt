/*
 * Bridges a React Native screen to Android storage, pickers, sharing, scheduling and the
 * credential vault, with each exposed method finishing by resolving or rejecting the Promise it is
 * given. File methods work on plain paths and on a directory tree rooted at the app's internal
 * files directory. The two pickers share one pattern: a method stores its Promise, starts a system
 * activity with a request code, and onActivityResult routes the result by that code to a handler
 * that clears and completes the stored Promise. Scheduling goes through TriggerScheduler, then
 * updates MacroIndex and may register the screen receiver; folder choices persist as tree URIs in
 * SharedPreferences.
 */
package com.talravio.automation

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.provider.OpenableColumns
import androidx.core.content.FileProvider
import androidx.documentfile.provider.DocumentFile
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.talravio.automation.actions.HardwareActionHandler
import com.talravio.automation.actions.SensorActionHandler
import com.talravio.automation.receivers.ScreenReceiver
import com.talravio.automation.security.CredentialVault
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * AutomationModule — React Native bridge for the Mobile Automation feature.
 *
 * Exposes the native file-system and OS operations used by the automation
 * screen: macro storage, backups, exports, file and folder pickers, trigger
 * scheduling, macro execution, hardware/sensor actions and the credential vault.
 *
 * The macro directory lives in app-internal storage under:
 *   <filesDir>/MobileAutomation/Macros/
 */
@Suppress("unused")
class AutomationModule(private val ctx: ReactApplicationContext)
    : ReactContextBaseJavaModule(ctx), ActivityEventListener {

    /**
     * The two request codes tell onActivityResult which pending picker a result belongs to;
     * FOLDER_PREFS names the SharedPreferences file whose keys are the persisted folder tree URIs.
     */
    companion object {
        private const val PICK_FILE_REQUEST  = 9201
        private const val PICK_FOLDER_REQUEST = 9202
        private const val FOLDER_PREFS = "automation_save_folders"
        /**
         * Stamps run from four-digit year down to seconds with a dash between date and time, so
         * they sort in time order as text and contain no characters awkward in file names; the US
         * locale keeps the digits ASCII.
         */
        private val DATE_FMT = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US)
    }

    /**
     * A non-null value means a picker launched by this instance has not yet reported back; each
     * handler nulls its field before completing the Promise, which lets the next pick start.
     */
    private var pickFilePromise:   Promise? = null
    private var pickFolderPromise: Promise? = null

    /**
     * Tracks whether screenReceiver is registered, so registerScreenReceiverIfNeeded registers it
     * at most once and invalidate unregisters it only when registered, since unregistering an
     * unknown receiver throws IllegalArgumentException.
     */
    private var screenReceiverRegistered = false
    private val screenReceiver = ScreenReceiver()
    /**
     * Created on first use, so the vault is not built until a credential method is called.
     */
    private val vault by lazy { CredentialVault(ctx) }

    /**
     * Registering in the constructor is what routes picker results from the activity into
     * onActivityResult below.
     */
    init {
        ctx.addActivityEventListener(this)
    }

    /**
     * JavaScript reaches this module under this name.
     */
    override fun getName() = "Automation"

    /** The screen receiver belongs to this instance; a reloaded bridge registers its own. */
    override fun invalidate() {
        // The flag is reset as well, so a later registration check on this instance starts from a
        // clean state.
        if (screenReceiverRegistered) ctx.unregisterReceiver(screenReceiver)
        screenReceiverRegistered = false
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private fun baseDir(): File = File(ctx.filesDir, "MobileAutomation")
    /**
     * Macros is the root that listMacros walks and under which initDirectories creates the Active,
     * Disabled and Imported folders.
     */
    private fun macroDir(): File = File(baseDir(), "Macros")

    // ── Directory management ──────────────────────────────────────────────────

    /**
     * Ensures all standard sub-directories exist under the base path.
     * Safe to call on every app start.
     */
    @ReactMethod
    fun initDirectories(promise: Promise) {
        // mkdirs returns false for a folder that already exists and its result is not checked, so
        // repeated calls leave existing contents alone; the Promise resolves true once the loop
        // finishes and rejects only when something throws.
        try {
            listOf(
                File(macroDir(),      "Active"),
                File(macroDir(),      "Disabled"),
                File(macroDir(),      "Imported"),
                File(baseDir(),       "Backups"),
                File(baseDir(),       "Exports"),
                File(baseDir(),       "Executions/execution-logs"),
                File(baseDir(),       "Outputs/Audio"),
                File(baseDir(),       "Outputs/Images"),
                File(baseDir(),       "Outputs/Videos"),
                File(baseDir(),       "Outputs/Documents"),
                File(baseDir(),       "Outputs/Reports"),
                File(baseDir(),       "Templates"),
            ).forEach { it.mkdirs() }
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("init_dirs_failed", e.message, e)
        }
    }

    // ── Macro file system ─────────────────────────────────────────────────────

    /**
     * Returns the absolute path of the macro storage directory.
     */
    @ReactMethod
    fun getMacroDir(promise: Promise) {
        // The path is resolved whether or not the directory exists yet; nothing is created here.
        promise.resolve(macroDir().absolutePath)
    }

    /**
     * Lists all .macro files in the storage directory and its sub-directories.
     * Returns an array of { path, filename, size, modified } objects.
     */
    @ReactMethod
    fun listMacros(promise: Promise) {
        try {
            val dir = macroDir()
            val arr = Arguments.createArray()
            // The walk descends into every sub-folder, such as Active or Imported; the extension
            // match is case-sensitive, so a file named "x.MACRO" is not listed.
            dir.walkTopDown()
                .filter { it.isFile && it.extension == "macro" }
                .forEach { f ->
                    val m = Arguments.createMap()
                    m.putString("path",     f.absolutePath)
                    m.putString("filename", f.name)
                    // Size and modified time go out as doubles because the bridge map has no long
                    // type; modified is milliseconds since the epoch, and both stay exact for any
                    // realistic value.
                    m.putDouble("size",     f.length().toDouble())
                    m.putDouble("modified", f.lastModified().toDouble())
                    arr.pushMap(m)
                }
            promise.resolve(arr)
        } catch (e: Exception) {
            promise.reject("list_macros_failed", e.message, e)
        }
    }

    /**
     * Reads a file and returns its text content.
     */
    @ReactMethod
    fun readFile(path: String, promise: Promise) {
        try {
            // The path is used exactly as given; checking existence first gives a missing file its
            // own "file_not_found" code instead of the generic "read_failed".
            val f = File(path)
            if (!f.exists()) {
                promise.reject("file_not_found", "File does not exist: $path")
                return
            }
            promise.resolve(f.readText(Charsets.UTF_8))
        } catch (e: Exception) {
            promise.reject("read_failed", e.message, e)
        }
    }

    /**
     * Writes [content] to [path], creating parent directories as needed.
     * Writes via .tmp then renames.
     */
    @ReactMethod
    fun writeFile(path: String, content: String, promise: Promise) {
        try {
            val f = File(path)
            // parentFile is null for a bare file name, in which case no directories are made.
            f.parentFile?.mkdirs()
            // The content is first written whole to a sibling path with ".tmp" appended, for
            // example "a.macro.tmp", and then renamed onto the target, so the target never holds a
            // half-written text from this call.
            val tmp = File("$path.tmp")
            tmp.writeText(content, Charsets.UTF_8)
            tmp.renameTo(f)
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("write_failed", e.message, e)
        }
    }

    /**
     * Deletes the file at [path]. Returns true if deleted successfully.
     */
    @ReactMethod
    fun deleteFile(path: String, promise: Promise) {
        try {
            // delete returns false, rather than throwing, for a missing file or a non-empty
            // directory, so JavaScript receives false and the Promise is not rejected.
            promise.resolve(File(path).delete())
        } catch (e: Exception) {
            promise.reject("delete_failed", e.message, e)
        }
    }

    /**
     * Moves (renames) a file from [from] to [to], creating directories as needed.
     */
    @ReactMethod
    fun moveFile(from: String, to: String, promise: Promise) {
        try {
            val src = File(from)
            val dst = File(to)
            dst.parentFile?.mkdirs()
            // renameTo can fail, for example across file systems; the fallback copies with
            // overwrite and then deletes the source, so if the copy throws, the source is still in
            // place.
            if (!src.renameTo(dst)) {
                src.copyTo(dst, overwrite = true)
                src.delete()
            }
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("move_failed", e.message, e)
        }
    }

    /**
     * Copies a file from [from] to [to].
     */
    @ReactMethod
    fun copyFile(from: String, to: String, promise: Promise) {
        try {
            val dst = File(to)
            dst.parentFile?.mkdirs()
            // copyTo throws when the source is missing or is a directory that cannot be copied
            // this way, and that exception becomes a "copy_failed" rejection.
            File(from).copyTo(dst, overwrite = true)
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("copy_failed", e.message, e)
        }
    }

    /**
     * Returns true if the file at [path] exists.
     */
    @ReactMethod
    fun fileExists(path: String, promise: Promise) {
        promise.resolve(File(path).exists())
    }

    /**
     * Creates a timestamped backup of the file at [path] and returns the backup path.
     */
    @ReactMethod
    fun createBackup(path: String, promise: Promise) {
        try {
            val src = File(path)
            // A missing source resolves with an empty string rather than rejecting, so callers
            // must check the result before using it as a path.
            if (!src.exists()) { promise.resolve(""); return }
            val backupDir = File(baseDir(), "Backups")
            backupDir.mkdirs()
            val stamp = DATE_FMT.format(Date())
            // For "morning.json" the backup becomes "morning-backup-<stamp>.macro": the original
            // extension is dropped and ".macro" is always used, and two backups of the same file
            // within one second share a name and the later one overwrites the earlier.
            val name  = "${src.nameWithoutExtension}-backup-$stamp.macro"
            val dst   = File(backupDir, name)
            src.copyTo(dst, overwrite = true)
            promise.resolve(dst.absolutePath)
        } catch (e: Exception) {
            promise.reject("backup_failed", e.message, e)
        }
    }

    // ── Misc utils ────────────────────────────────────────────────────────────

    /**
     * Generates a random UUID-based ID for a new macro.
     */
    @ReactMethod
    fun generateId(promise: Promise) {
        // randomUUID yields a random version-4 UUID in the 36-character hyphenated form.
        promise.resolve(UUID.randomUUID().toString())
    }

    /**
     * Saves [content] to the Exports directory under [filename], making it shareable.
     */
    @ReactMethod
    fun saveExportFile(filename: String, content: String, promise: Promise) {
        try {
            val exportDir = File(baseDir(), "Exports")
            exportDir.mkdirs()
            // The filename comes from JavaScript and may contain separators or "..", so the
            // resolved file is checked against the Exports folder before anything is written.
            val dst = File(exportDir, filename)
            val exportRoot = exportDir.canonicalFile
            // Both sides are canonicalized, so "../x.txt" resolves outside Exports and is
            // rejected, while "" or "." resolves to Exports itself and is rejected by the second
            // condition.
            if (!dst.canonicalFile.toPath().startsWith(exportRoot.toPath()) ||
                dst.canonicalFile == exportRoot) {
                throw IllegalArgumentException("Invalid export filename: $filename")
            }
            dst.writeText(content, Charsets.UTF_8)
            promise.resolve(dst.absolutePath)
        } catch (e: Exception) {
            promise.reject("export_failed", e.message, e)
        }
    }

    // ── File picker ───────────────────────────────────────────────────────────

    /**
     * Opens the system file picker so the user can import a .macro file.
     * Resolves with { content, filename } or null if cancelled.
     */
    @ReactMethod
    fun pickMacroFile(promise: Promise) {
        // The run block returns from pickMacroFile itself, so no Promise is stored when there is
        // no activity to launch from.
        val activity = ctx.currentActivity ?: run {
            promise.reject("no_activity", "No foreground activity.")
            return
        }
        // Only one file pick can be pending, because a single field holds the Promise that
        // handleFileResult will complete.
        if (pickFilePromise != null) {
            promise.reject("already_picking", "A file pick is already in progress.")
            return
        }
        // The Promise is stored before the activity starts so that handleFileResult can find it
        // when the result comes back.
        pickFilePromise = promise
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "*/*"
            addCategory(Intent.CATEGORY_OPENABLE)
            putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("application/octet-stream", "*/*"))
        }
        // The chooser wraps the intent, and the request code is how onActivityResult sends the
        // result to handleFileResult.
        activity.startActivityForResult(Intent.createChooser(intent, "Open .macro file"), PICK_FILE_REQUEST)
    }

    // ── Share ─────────────────────────────────────────────────────────────────

    /**
     * Opens the system share sheet so the user can share a file (e.g. .macro export).
     */
    @ReactMethod
    fun shareFile(path: String, title: String, promise: Promise) {
        val activity = ctx.currentActivity ?: run {
            promise.reject("no_activity", "No foreground activity.")
            return
        }
        try {
            val file = File(path)
            if (!file.exists()) {
                promise.reject("file_not_found", "File not found: $path")
                return
            }
            // FileProvider builds a content URI from the authority packageName + ".fileprovider";
            // getUriForFile throws for a file outside the provider's configured paths, which ends
            // in a "share_failed" rejection.
            val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "application/octet-stream"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_SUBJECT, title)
                // The read grant lets the receiving app open the content URI without holding
                // storage permission itself.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            activity.startActivity(Intent.createChooser(intent, title))
            // The Promise resolves once the chooser has been started, not when or whether the user
            // completes the share.
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("share_failed", e.message, e)
        }
    }

    // ── ActivityEventListener ─────────────────────────────────────────────────

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        // Results with other request codes are ignored, so activity results meant for other
        // modules pass through untouched.
        when (requestCode) {
            PICK_FILE_REQUEST   -> handleFileResult(resultCode, data)
            PICK_FOLDER_REQUEST -> handleFolderResult(resultCode, data)
        }
    }

    private fun handleFolderResult(resultCode: Int, data: Intent?) {
        // A result with no pending Promise is dropped; clearing the field before completing it
        // lets a new pick start even if the code below throws.
        val promise = pickFolderPromise ?: return
        pickFolderPromise = null
        // Unlike the file picker, which resolves null, a cancelled folder pick rejects with the
        // code "cancelled".
        if (resultCode != Activity.RESULT_OK || data?.data == null) {
            promise.reject("cancelled", "Folder picker was cancelled.")
            return
        }
        try {
            val treeUri = data.data!!
            // Taking the persistable grant keeps the tree URI usable after an app restart; it
            // throws SecurityException when the grant was not offered as persistable, which ends
            // in "folder_pick_failed".
            ctx.contentResolver.takePersistableUriPermission(
                treeUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
            )
            // Persist URI keyed by its string representation
            val sp = ctx.getSharedPreferences(FOLDER_PREFS, Context.MODE_PRIVATE)
            // Key and value are the same string; listSaveFolders reads only the keys, and picking
            // the same folder again overwrites one entry instead of adding a duplicate.
            sp.edit().putString(treeUri.toString(), treeUri.toString()).apply()
            val doc = DocumentFile.fromTreeUri(ctx, treeUri)
            // The name falls back from the document's display name, to the URI's last path
            // segment, to the whole URI string, so displayName is never null.
            val displayName = doc?.name ?: treeUri.lastPathSegment ?: treeUri.toString()
            val result = Arguments.createMap()
            result.putString("uri",         treeUri.toString())
            result.putString("displayName", displayName)
            promise.resolve(result)
        } catch (e: Exception) {
            promise.reject("folder_pick_failed", e.message, e)
        }
    }

    private fun handleFileResult(resultCode: Int, data: Intent?) {
        val promise = pickFilePromise ?: return
        pickFilePromise = null
        if (resultCode != Activity.RESULT_OK || data?.data == null) {
            // A cancelled or empty file pick resolves null instead of rejecting.
            promise.resolve(null)
            return
        }
        try {
            val uri = data.data!!
            // When no name can be found, the file is reported as "imported.macro".
            val filename = resolveFilename(uri) ?: "imported.macro"
            val stream = ctx.contentResolver.openInputStream(uri)
                ?: run { promise.reject("read_failed", "Could not read selected file."); return }
            // The whole file is read into memory as UTF-8, and use closes the reader and the
            // underlying stream even if reading throws.
            val content = stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            val result = Arguments.createMap()
            result.putString("content",  content)
            result.putString("filename", filename)
            promise.resolve(result)
        } catch (e: Exception) {
            promise.reject("pick_failed", e.message, e)
        }
    }

    private fun resolveFilename(uri: Uri): String? {
        if (uri.scheme == "content") {
            // Only content URIs are queried for a display name; use closes the cursor, including
            // on the early return below.
            ctx.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    // Because use is inline, this return leaves resolveFilename directly with the
                    // provider's display name, which may itself be null.
                    if (idx >= 0) return cursor.getString(idx)
                }
            }
        }
        // For file URIs, an empty cursor or a missing display-name column, the last path segment
        // is used; it can be null, in which case handleFileResult applies its default name.
        return uri.lastPathSegment
    }

    /**
     * Required by ActivityEventListener; new intents need no handling here.
     */
    override fun onNewIntent(intent: Intent) {}

    // ── Internal helpers ──────────────────────────────────────────────────────

    private fun emit(event: String, payload: Any?) {
        // Events are dropped when no React instance is active, so emitting never fails just
        // because the JavaScript side has been torn down.
        if (!ctx.hasActiveReactInstance()) return
        ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(event, payload)
    }

    // ── Sensor queries ────────────────────────────────────────────────────────

    @ReactMethod
    fun getBatteryInfo(promise: Promise) {
        try {
            // The handler's result is passed through toString, so JavaScript always receives a
            // string, whatever type the handler returns.
            promise.resolve(SensorActionHandler.getBattery(ctx).toString())
        } catch (e: Exception) {
            promise.reject("battery_error", e.message, e)
        }
    }

    @ReactMethod
    fun getStorageInfo(promise: Promise) {
        try {
            promise.resolve(SensorActionHandler.getStorageInfo(ctx).toString())
        } catch (e: Exception) {
            promise.reject("storage_error", e.message, e)
        }
    }

    @ReactMethod
    fun getNetworkInfo(promise: Promise) {
        try {
            promise.resolve(SensorActionHandler.getNetworkInfo(ctx).toString())
        } catch (e: Exception) {
            promise.reject("network_error", e.message, e)
        }
    }

    @ReactMethod
    fun getDeviceInfo(promise: Promise) {
        try {
            // Unlike the other queries, this call needs no context.
            promise.resolve(SensorActionHandler.getDeviceInfo().toString())
        } catch (e: Exception) {
            promise.reject("device_info_error", e.message, e)
        }
    }

    // ── Hardware actions ──────────────────────────────────────────────────────

    @ReactMethod
    fun vibrate(duration: Double, promise: Promise) {
        try {
            // The JavaScript number is truncated toward zero by toLong, so a duration of 250.9
            // becomes 250.
            HardwareActionHandler.vibrate(ctx, duration.toLong())
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("vibrate_error", e.message, e)
        }
    }

    @ReactMethod
    fun flashlightOn(promise: Promise) {
        try {
            // As with the sensor queries, the handler's result reaches JavaScript as a string.
            promise.resolve(HardwareActionHandler.flashlightOn(ctx).toString())
        } catch (e: Exception) {
            promise.reject("flashlight_error", e.message, e)
        }
    }

    @ReactMethod
    fun flashlightOff(promise: Promise) {
        try {
            promise.resolve(HardwareActionHandler.flashlightOff(ctx).toString())
        } catch (e: Exception) {
            promise.reject("flashlight_error", e.message, e)
        }
    }

    @ReactMethod
    fun showNotification(title: String, body: String, promise: Promise) {
        try {
            // The handler's result is returned as a string, as in the other hardware calls.
            promise.resolve(HardwareActionHandler.showNotification(ctx, title, body).toString())
        } catch (e: Exception) {
            promise.reject("notification_error", e.message, e)
        }
    }

    // ── Trigger scheduler ─────────────────────────────────────────────────────

    @ReactMethod
    fun scheduleMacro(macroId: String, macroPath: String, triggersJson: String, promise: Promise) {
        try {
            // Scheduling comes first; if it throws, the index is not touched and the Promise
            // rejects. The two helpers after it swallow their own errors, so they never cause a
            // rejection.
            TriggerScheduler.scheduleMacro(ctx, macroId, macroPath, triggersJson)
            // Keep the MacroIndex in sync with the scheduled state
            updateIndexEnabled(macroId, macroPath, true, triggersJson)
            // Register screen-on/off receiver if this macro uses those triggers
            registerScreenReceiverIfNeeded(triggersJson)
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("schedule_failed", e.message, e)
        }
    }

    @ReactMethod
    fun unscheduleMacro(macroId: String, promise: Promise) {
        try {
            // The macro is cancelled first and then marked disabled; its index entry is kept with
            // enabled set to false rather than removed.
            TriggerScheduler.cancelMacro(ctx, macroId)
            MacroIndex(ctx).use { it.setEnabled(macroId, false) }
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("unschedule_failed", e.message, e)
        }
    }

    /** Execute a macro in the background via AutomationService (foreground). */
    @ReactMethod
    fun executeMacro(macroPath: String, macroId: String, promise: Promise) {
        try {
            // "manual" is the trigger label passed to the service, telling this run apart from
            // scheduled ones.
            AutomationService.start(ctx, macroPath, macroId, "manual")
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("execute_failed", e.message, e)
        }
    }

    // ── Index management ──────────────────────────────────────────────────────

    /** Add or update a macro entry in the MacroIndex. */
    @ReactMethod
    fun upsertIndex(macroId: String, macroPath: String, enabled: Boolean, triggerSummary: String, promise: Promise) {
        try {
            // An empty summary string is stored as null, and createdAt is set to the current time
            // whenever this method is called.
            val entry = MacroIndex.IndexEntry(
                id               = macroId,
                path             = macroPath,
                enabled          = enabled,
                triggerSummary   = triggerSummary.ifEmpty { null },
                nextRun          = null,
                lastRun          = null,
                createdAt        = System.currentTimeMillis(),
            )
            // Each call opens its own MacroIndex, and use closes it when the block ends, even on
            // an exception.
            MacroIndex(ctx).use { it.upsert(entry) }
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("index_upsert_failed", e.message, e)
        }
    }

    @ReactMethod
    fun removeFromIndex(macroId: String, promise: Promise) {
        try {
            MacroIndex(ctx).use { it.delete(macroId) }
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("index_remove_failed", e.message, e)
        }
    }

    @ReactMethod
    fun getIndexEntry(macroId: String, promise: Promise) {
        try {
            MacroIndex(ctx).use { idx ->
                val e = idx.get(macroId)
                // This return leaves getIndexEntry from inside the inline use block, so the index
                // is still closed before the method returns.
                if (e == null) { promise.resolve(null); return }
                val map = Arguments.createMap()
                map.putString("id",               e.id)
                map.putString("path",             e.path)
                map.putBoolean("enabled",         e.enabled)
                // A null summary is sent as an empty string, while null nextRun and lastRun are
                // left out of the map entirely, so JavaScript sees those keys as absent.
                map.putString("triggerSummary",   e.triggerSummary ?: "")
                if (e.nextRun != null) map.putDouble("nextRun", e.nextRun.toDouble())
                if (e.lastRun != null) map.putDouble("lastRun", e.lastRun.toDouble())
                map.putDouble("createdAt", e.createdAt.toDouble())
                promise.resolve(map)
            }
        } catch (e: Exception) {
            promise.reject("index_get_failed", e.message, e)
        }
    }

    /**
     * Reads the newest [limit] entries (clamped to 1..500) of a macro's JSONL
     * execution log, newest first, and resolves them as a JSON array string.
     * Lines that are not valid JSON are skipped.
     */
    @ReactMethod
    fun readExecutionLog(macroName: String, limit: Int, promise: Promise) {
        try {
            // Each character outside letters, digits, "_" and "-" becomes "_", and the result is
            // cut to 40 characters, so "Daily Backup!" becomes "Daily_Backup_"; "a.b" and "a_b"
            // both map to "a_b" and read the same log.
            val safeName = macroName.replace(Regex("[^A-Za-z0-9_-]"), "_").take(40)
            val logFile = File(ctx.filesDir, "MobileAutomation/Executions/execution-logs/$safeName.jsonl")
            if (!logFile.exists()) { promise.resolve("[]"); return }
            val lines = logFile.readLines().filter { it.isNotBlank() }
            // The limit is clamped, so 0 or a negative value reads 1 line and 1000 reads 500; the
            // last lines of the file are taken and reversed, so the most recently appended entry
            // comes first.
            val take = lines.takeLast(limit.coerceIn(1, 500)).reversed()
            val arr = JSONArray()
            for (line in take) {
                // Invalid lines are dropped after the limit is applied, so the array can hold
                // fewer entries than requested.
                try { arr.put(JSONObject(line)) } catch (_: Exception) {}
            }
            promise.resolve(arr.toString())
        } catch (e: Exception) {
            promise.reject("log_read_failed", e.message, e)
        }
    }

    // ── Private helpers ────────────────────────────────────────────────────────

    private fun updateIndexEnabled(macroId: String, macroPath: String, enabled: Boolean, triggersJson: String) {
        try {
            // Invalid trigger JSON throws here and is swallowed by the catch at the end, leaving
            // the index unchanged.
            val arr = JSONArray(triggersJson)
            // Only the first trigger names the summary: [{"type":"device.screen.on"}, …] gives
            // "device.screen.on", a first object without a type gives "trigger", and an empty
            // array gives "no trigger".
            val summary = if (arr.length() > 0) arr.getJSONObject(0).optString("type", "trigger") else "no trigger"
            MacroIndex(ctx).use { idx ->
                if (idx.get(macroId) != null) {
                    idx.setEnabled(macroId, enabled)
                } else {
                    idx.upsert(MacroIndex.IndexEntry(macroId, macroPath, enabled, summary, null, null, System.currentTimeMillis()))
                }
            }
        } catch (_: Exception) {}
    }

    private fun registerScreenReceiverIfNeeded(triggersJson: String) {
        // Once registered, the receiver stays registered for this module instance until
        // invalidate, whatever later triggers are scheduled.
        if (screenReceiverRegistered) return
        try {
            val arr = JSONArray(triggersJson)
            // optJSONObject returns null for elements that are not objects, and those elements
            // count as not being screen triggers.
            val hasScreenTrigger = (0 until arr.length()).any { i ->
                val t = arr.optJSONObject(i)?.optString("type") ?: return@any false
                t == "device.screen.on" || t == "device.screen.off"
            }
            if (hasScreenTrigger) {
                val filter = IntentFilter().apply {
                    addAction(Intent.ACTION_SCREEN_ON)
                    addAction(Intent.ACTION_SCREEN_OFF)
                }
                // Screen-on and screen-off broadcasts are delivered only to receivers registered
                // at runtime, which is why this registration is made in code.
                ctx.registerReceiver(screenReceiver, filter)
                screenReceiverRegistered = true
            }
        } catch (_: Exception) {}
    }

    // ── Save folders ──────────────────────────────────────────────────────────

    /**
     * Opens the system folder picker so the user can choose and persist write
     * permission for a folder.  Resolves with { uri, displayName } or rejects.
     * The chosen folder is also remembered in SharedPreferences.
     */
    @ReactMethod
    fun pickSaveFolder(promise: Promise) {
        // This follows the same pattern as pickMacroFile, using pickFolderPromise and
        // PICK_FOLDER_REQUEST.
        val activity = ctx.currentActivity ?: run {
            promise.reject("no_activity", "No foreground activity.")
            return
        }
        if (pickFolderPromise != null) {
            promise.reject("already_picking", "A folder pick is already in progress.")
            return
        }
        pickFolderPromise = promise
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
            // Asking for a persistable grant here is what lets handleFolderResult call
            // takePersistableUriPermission on the returned tree URI.
            addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION
                    or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                    or Intent.FLAG_GRANT_PREFIX_URI_PERMISSION,
            )
        }
        activity.startActivityForResult(intent, PICK_FOLDER_REQUEST)
    }

    /**
     * Lists all previously picked save folders stored in SharedPreferences.
     * Returns an array of { uri, displayName }.
     */
    @ReactMethod
    fun listSaveFolders(promise: Promise) {
        try {
            val sp = ctx.getSharedPreferences(FOLDER_PREFS, Context.MODE_PRIVATE)
            val arr = Arguments.createArray()
            // Only the keys are read; each display name is looked up again on every call and falls
            // back to the URI string when the document gives no name.
            sp.all.forEach { (key, _) ->
                val uri = Uri.parse(key)
                val doc = DocumentFile.fromTreeUri(ctx, uri)
                val m = Arguments.createMap()
                m.putString("uri",         key)
                m.putString("displayName", doc?.name ?: key)
                arr.pushMap(m)
            }
            promise.resolve(arr)
        } catch (e: Exception) {
            promise.reject("list_folders_failed", e.message, e)
        }
    }

    /**
     * Releases the persisted URI permission for the given folder URI and
     * removes it from the stored list of save folders.
     */
    @ReactMethod
    fun removeSaveFolder(uriString: String, promise: Promise) {
        try {
            val uri = Uri.parse(uriString)
            try {
                // A failed release is ignored so that the stored entry is still removed below.
                ctx.contentResolver.releasePersistableUriPermission(
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
                )
            } catch (_: Exception) { /* URI may already be invalid */ }
            // apply writes the change in the background; the Promise resolves without waiting for
            // the disk write.
            ctx.getSharedPreferences(FOLDER_PREFS, Context.MODE_PRIVATE)
                .edit().remove(uriString).apply()
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("remove_folder_failed", e.message, e)
        }
    }

    /**
     * Writes [content] to [filename] inside the SAF folder identified by [folderUriString].
     * Creates the file if it does not exist (truncates and overwrites if it does).
     * Resolves with the created/updated file's URI string.
     */
    @ReactMethod
    fun writeToSaveFolder(folderUriString: String, filename: String, content: String, promise: Promise) {
        try {
            val folderUri = Uri.parse(folderUriString)
            val folder    = DocumentFile.fromTreeUri(ctx, folderUri)
                ?: throw IllegalArgumentException("Cannot open folder: $folderUriString")

            // Reuse an existing file with the same name; otherwise create one
            var newFile = folder.findFile(filename)
            if (newFile == null || newFile.isDirectory) {
                // The MIME type follows the extension case-sensitively, so "data.JSON" is created
                // as "application/octet-stream".
                val mimeType = when {
                    filename.endsWith(".json") -> "application/json"
                    filename.endsWith(".csv")  -> "text/csv"
                    filename.endsWith(".txt")  -> "text/plain"
                    else                       -> "application/octet-stream"
                }
                newFile = folder.createFile(mimeType, filename)
                    ?: throw IllegalStateException("Could not create file: $filename")
            }

            // Mode "wt" truncates the file, so a shorter new text leaves no trailing bytes from
            // the old one; use returns Unit, so the elvis throws only when openOutputStream itself
            // returns null.
            ctx.contentResolver.openOutputStream(newFile.uri, "wt")?.use { out ->
                out.write(content.toByteArray(Charsets.UTF_8))
            } ?: throw IllegalStateException("Could not open output stream for: $filename")

            // The result is the document URI, not a file-system path.
            promise.resolve(newFile.uri.toString())
        } catch (e: Exception) {
            promise.reject("write_folder_failed", e.message, e)
        }
    }

    // ── Credential Vault ──────────────────────────────────────────────────────

    @ReactMethod
    fun storeCredential(key: String, value: String, promise: Promise) {
        try {
            // The first credential call here is what constructs the lazy vault.
            vault.store(key, value)
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("credential_store_failed", e.message, e)
        }
    }

    @ReactMethod
    fun retrieveCredential(key: String, promise: Promise) {
        try {
            // Whatever retrieve returns is passed straight to JavaScript.
            promise.resolve(vault.retrieve(key))
        } catch (e: Exception) {
            promise.reject("credential_retrieve_failed", e.message, e)
        }
    }

    @ReactMethod
    fun deleteCredential(key: String, promise: Promise) {
        try {
            vault.delete(key)
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("credential_delete_failed", e.message, e)
        }
    }

    @ReactMethod
    fun listCredentials(promise: Promise) {
        try {
            val arr = Arguments.createArray()
            // Keys are copied one by one into a bridge array of strings.
            vault.listKeys().forEach { arr.pushString(it) }
            promise.resolve(arr)
        } catch (e: Exception) {
            promise.reject("credential_list_failed", e.message, e)
        }
    }

    // No-op methods required by the RN event emitter contract on the JS side.
    @Suppress("UNUSED_PARAMETER")
    @ReactMethod
    fun addListener(eventName: String) {}

    @Suppress("UNUSED_PARAMETER")
    @ReactMethod
    fun removeListeners(count: Double) {}
}
