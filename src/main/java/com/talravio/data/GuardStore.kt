/*
 * Keeps the app's local SQLite data: codes blocked when dialled, wildcard patterns for blocking
 * incoming calls, a copy of call-log entries with a soft-delete recycle bin, alerts with a seen
 * flag, and an activity feed. Callers reach the one shared instance through get. Each read runs
 * through the private query helper, which turns cursor rows into string-keyed maps. Most writes
 * then call GuardEvents.notify with a topic name; ignored duplicate inserts and the early return
 * in upsertCall skip it. Codes and numbers go through the companion normalizers both when stored
 * and when looked up, so the two forms compare equal.
 */
package com.talravio.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The constructor is private so instances come only from get, and the helper keeps the application
 * context because the shared instance outlives any caller's context.
 */
class GuardStore private constructor(context: Context) :
    SQLiteOpenHelper(context.applicationContext, DB_NAME, null, DB_VERSION) {

    /**
     * Runs only when no database file exists and builds the full current schema directly. The
     * patterns table comes from the same helper that onUpgrade uses, so new and upgraded databases
     * end up with the same definition.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE blocklist (
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  code TEXT NOT NULL UNIQUE,
  label TEXT,
  created_at INTEGER NOT NULL
)"""
        )
        db.execSQL(
            """CREATE TABLE call_log (
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  system_id INTEGER,
  number TEXT,
  name TEXT,
  type INTEGER,
  date INTEGER NOT NULL,
  duration INTEGER,
  deleted INTEGER NOT NULL DEFAULT 0,
  deleted_at INTEGER
)"""
        )
        // This unique index is what makes CONFLICT_IGNORE drop a second row for the same
        // system_id. SQLite unique indexes allow several NULLs, so rows inserted with a null
        // systemId are never deduplicated.
        db.execSQL("CREATE UNIQUE INDEX idx_call_system ON call_log(system_id)")
        createBlockedCallPatternsTable(db)
        db.execSQL(
            """CREATE TABLE alerts (
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  type TEXT NOT NULL,
  title TEXT NOT NULL,
  body TEXT,
  created_at INTEGER NOT NULL,
  seen INTEGER NOT NULL DEFAULT 0
)"""
        )
        db.execSQL(
            """CREATE TABLE activity (
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  type TEXT NOT NULL,
  label TEXT,
  detail TEXT,
  created_at INTEGER NOT NULL
)"""
        )
    }

    /**
     * A version 1 database lacks blocked_call_patterns, so the upgrade creates it; IF NOT EXISTS
     * makes a repeated run harmless.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) {
            createBlockedCallPatternsTable(db)
        }
    }

    private fun createBlockedCallPatternsTable(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS blocked_call_patterns (\n" +
                "  id INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
                "  pattern TEXT NOT NULL UNIQUE,\n" +
                "  label TEXT,\n" +
                "  created_at INTEGER NOT NULL\n" +
                ")",
        )
    }

    // ---- Blocklist ----

    fun listBlocklist(): List<Map<String, Any?>> = query(
        "SELECT id, code, label, created_at FROM blocklist ORDER BY created_at DESC"
    ) {
        // Cursor indexes follow the SELECT column order, so the two must change together.
        mapOf("id" to it.getLong(0), "code" to it.getString(1), "label" to it.getString(2), "createdAt" to it.getLong(3))
    }

    fun addBlockedCode(code: String, label: String?): Boolean {
        val normalized = normalizeCode(code)
        // Input with no kept characters, such as "abc", normalizes to "" and is rejected without
        // touching the table.
        if (normalized.isEmpty()) return false
        val values = ContentValues().apply {
            put("code", normalized)
            put("label", label)
            put("created_at", System.currentTimeMillis())
        }
        // The UNIQUE code column plus CONFLICT_IGNORE makes a duplicate return -1, so the method
        // reports false and sends no notification.
        val inserted = writableDatabase.insertWithOnConflict(
            "blocklist", null, values, SQLiteDatabase.CONFLICT_IGNORE
        ) != -1L
        if (inserted) GuardEvents.notify("blocklist")
        return inserted
    }

    fun removeBlockedCode(id: Long) {
        writableDatabase.delete("blocklist", "id = ?", arrayOf(id.toString()))
        // Notifies even when the id matched no row.
        GuardEvents.notify("blocklist")
    }

    fun isBlocked(dialed: String): Boolean {
        // Lookup is exact equality on the same normalized form that addBlockedCode stores, so "
        // *120# " finds a stored "*120#".
        val normalized = normalizeCode(dialed)
        if (normalized.isEmpty()) return false
        readableDatabase.rawQuery(
            "SELECT 1 FROM blocklist WHERE code = ? LIMIT 1", arrayOf(normalized)
        ).use { cursor -> return cursor.moveToFirst() }
    }

    // ---- Blocked incoming call patterns ----

    fun listBlockedCallPatterns(): List<Map<String, Any?>> = query(
        "SELECT id, pattern, label, created_at FROM blocked_call_patterns ORDER BY created_at DESC"
    ) {
        mapOf(
            "id" to it.getLong(0),
            "pattern" to it.getString(1),
            "label" to it.getString(2),
            "createdAt" to it.getLong(3),
        )
    }

    fun addBlockedCallPattern(rawPattern: String, label: String?): Boolean {
        val normalized = normalizeCallPattern(rawPattern)
        // A pattern needs at least one digit, so "*" alone, which would match every number, is
        // refused.
        if (normalized.isEmpty() || normalized.none { it.isDigit() }) return false
        val values = ContentValues().apply {
            put("pattern", normalized)
            put("label", label)
            put("created_at", System.currentTimeMillis())
        }
        val inserted = writableDatabase.insertWithOnConflict(
            "blocked_call_patterns", null, values, SQLiteDatabase.CONFLICT_IGNORE
        ) != -1L
        if (inserted) GuardEvents.notify("blockedCallPatterns")
        return inserted
    }

    fun removeBlockedCallPattern(id: Long) {
        writableDatabase.delete("blocked_call_patterns", "id = ?", arrayOf(id.toString()))
        GuardEvents.notify("blockedCallPatterns")
    }

    // '*' in a stored pattern matches any run of characters; longer patterns are tried first.
    fun matchingCallBlockPattern(rawNumber: String): String? {
        // The incoming number goes through the same country-prefix rewriting as stored patterns,
        // so "+27..." and "0..." forms compare alike.
        val normalized = normalizePhoneNumber(rawNumber)
        if (normalized.isEmpty()) return null
        readableDatabase.rawQuery(
            "SELECT pattern FROM blocked_call_patterns ORDER BY length(pattern) DESC",
            null,
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val pattern = cursor.getString(0)
                // Each literal piece is escaped and the pieces are joined with ".*": "0821*"
                // becomes a full-string regex matching any number that starts with 0821, and "*99"
                // matches any number ending in 99.
                val regexPattern = "^" + pattern.split('*')
                    .joinToString(".*") { Regex.escape(it) } + "$"
                // A regex that fails to compile counts as no match instead of aborting the scan.
                if (runCatching { Regex(regexPattern).matches(normalized) }.getOrDefault(false)) {
                    return pattern
                }
            }
        }
        return null
    }

    fun isCallNumberBlocked(rawNumber: String): Boolean =
        matchingCallBlockPattern(rawNumber) != null

    // ---- Call log ----

    fun upsertCall(
        systemId: Long?, number: String?, name: String?, type: Int, date: Long, duration: Long
    ) {
        // With a known systemId an existing row is left as it is and the method returns without
        // notifying; a null systemId skips the check and always inserts.
        val db = writableDatabase
        if (systemId != null) {
            db.rawQuery("SELECT id FROM call_log WHERE system_id = ? LIMIT 1",
                arrayOf(systemId.toString())).use { cursor ->
                if (cursor.moveToFirst()) return
            }
        }
        val values = ContentValues().apply {
            put("system_id", systemId)
            put("number", number)
            put("name", name)
            put("type", type)
            put("date", date)
            put("duration", duration)
        }
        // CONFLICT_IGNORE still drops a duplicate system_id that appears between the check and the
        // insert.
        db.insertWithOnConflict("call_log", null, values, SQLiteDatabase.CONFLICT_IGNORE)
        GuardEvents.notify("callLog")
    }

    fun listCalls(deleted: Boolean): List<Map<String, Any?>> {
        // The recycle bin is ordered by deletion time and the live list by call date. The deleted
        // flag is written into the SQL only as the literal 1 or 0.
        val order = if (deleted) "deleted_at" else "date"
        return query(
            "SELECT id, number, name, type, date, duration, deleted_at FROM call_log " +
                "WHERE deleted = ${if (deleted) 1 else 0} ORDER BY $order DESC"
        ) {
            mapOf(
                "id" to it.getLong(0), "number" to it.getString(1), "name" to it.getString(2),
                "type" to it.getInt(3), "date" to it.getLong(4), "duration" to it.getLong(5),
                "deletedAt" to if (it.isNull(6)) null else it.getLong(6)
            )
        }
    }

    /**
     * Soft delete moves the row into the recycle bin and stamps the time that the bin list sorts
     * by.
     */
    fun softDeleteCall(id: Long) {
        val values = ContentValues().apply {
            put("deleted", 1)
            put("deleted_at", System.currentTimeMillis())
        }
        writableDatabase.update("call_log", values, "id = ?", arrayOf(id.toString()))
        GuardEvents.notify("callLog")
    }

    /**
     * Clearing deleted_at along with the flag returns the row to the live list with no stale bin
     * timestamp.
     */
    fun restoreCall(id: Long) {
        val values = ContentValues().apply {
            put("deleted", 0)
            putNull("deleted_at")
        }
        writableDatabase.update("call_log", values, "id = ?", arrayOf(id.toString()))
        GuardEvents.notify("callLog")
    }

    fun purgeCall(id: Long) {
        // The deleted = 1 condition means only rows already in the recycle bin can be purged; a
        // live id is left untouched.
        writableDatabase.delete("call_log", "id = ? AND deleted = 1", arrayOf(id.toString()))
        GuardEvents.notify("callLog")
    }

    fun emptyRecycleBin() {
        writableDatabase.delete("call_log", "deleted = 1", null)
        GuardEvents.notify("callLog")
    }

    // ---- Alerts ----

    fun addAlert(type: String, title: String, body: String?): Long {
        val values = ContentValues().apply {
            put("type", type); put("title", title); put("body", body)
            put("created_at", System.currentTimeMillis())
        }
        // Returns the new row id, or -1 if the insert fails; the notification is sent either way.
        return writableDatabase.insert("alerts", null, values).also {
            GuardEvents.notify("alerts")
        }
    }

    fun listAlerts(): List<Map<String, Any?>> = query(
        "SELECT id, type, title, body, created_at, seen FROM alerts ORDER BY created_at DESC"
    ) {
        mapOf("id" to it.getLong(0), "type" to it.getString(1), "title" to it.getString(2),
            "body" to it.getString(3), "createdAt" to it.getLong(4), "seen" to (it.getInt(5) == 1))
    }

    fun unseenAlertCount(): Int {
        // COUNT(*) always yields one row, so the 0 fallback only covers a cursor that cannot move.
        readableDatabase.rawQuery("SELECT COUNT(*) FROM alerts WHERE seen = 0", null)
            .use { c -> return if (c.moveToFirst()) c.getInt(0) else 0 }
    }

    fun markAlertsSeen() {
        val values = ContentValues().apply { put("seen", 1) }
        // Only unseen rows are updated, but the notification goes out even when there were none.
        writableDatabase.update("alerts", values, "seen = 0", null)
        GuardEvents.notify("alerts")
    }

    fun clearAlerts() {
        writableDatabase.delete("alerts", null, null)
        GuardEvents.notify("alerts")
    }

    // ---- Activity ----

    fun addActivity(type: String, label: String?, detail: String?) {
        val values = ContentValues().apply {
            put("type", type); put("label", label); put("detail", detail)
            put("created_at", System.currentTimeMillis())
        }
        writableDatabase.insert("activity", null, values)
        GuardEvents.notify("activity")
    }

    fun listActivity(limit: Int): List<Map<String, Any?>> = query(
        "SELECT id, type, label, detail, created_at FROM activity ORDER BY created_at DESC LIMIT $limit"
    ) {
        mapOf("id" to it.getLong(0), "type" to it.getString(1), "label" to it.getString(2),
            "detail" to it.getString(3), "createdAt" to it.getLong(4))
    }

    fun clearActivity() {
        writableDatabase.delete("activity", null, null)
        GuardEvents.notify("activity")
    }

    /**
     * Runs SQL with no bound arguments, maps rows in cursor order, and closes the cursor through
     * use even if map throws.
     */
    private fun <T> query(sql: String, map: (Cursor) -> T): List<T> {
        val out = ArrayList<T>()
        readableDatabase.rawQuery(sql, null).use { cursor ->
            while (cursor.moveToNext()) out.add(map(cursor))
        }
        return out
    }

    companion object {
        private const val DB_NAME = "talravio.db"
        /**
         * Raising this version runs onUpgrade on existing installs, so any schema change needs a
         * matching oldVersion branch there.
         */
        private const val DB_VERSION = 2

        @Volatile
        private var INSTANCE: GuardStore? = null

        /**
         * Double-checked locking on the volatile field creates a single instance; context
         * arguments from later calls are ignored.
         */
        fun get(context: Context): GuardStore =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: GuardStore(context).also { INSTANCE = it }
            }

        fun normalizeCode(raw: String): String =
            raw.trim().filter { it.isDigit() || it == '*' || it == '#' || it == '+' }

        /**
         * Trace "+27 82 1*": the plus is noted, filtering gives "27821*", and the leading 27
         * becomes 0, giving "0821*". "0027821*" first becomes "27821*" and then "0821*". "+44 20*"
         * gives "4420*" and, without the 27 prefix, gets its plus back as "+4420*".
         */
        fun normalizeCallPattern(raw: String): String {
            val trimmed = raw.trim()
            val leadingPlus = trimmed.startsWith("+")
            var normalized = trimmed.filter { it.isDigit() || it == '*' }
            if (normalized.startsWith("0027")) {
                normalized = "27" + normalized.drop(4)
            }
            normalized = if (normalized.startsWith("27")) {
                "0" + normalized.drop(2)
            } else if (leadingPlus && normalized.isNotEmpty()) {
                "+$normalized"
            } else {
                normalized
            }
            return normalized
        }

        /**
         * Same rules as normalizeCallPattern but keeps digits only: "0027 11 222" becomes
         * "011222". The plus is restored even when no digits remain, so "+" alone returns "+"
         * rather than an empty string.
         */
        fun normalizePhoneNumber(raw: String): String {
            val trimmed = raw.trim()
            var normalized = trimmed.filter { it.isDigit() }
            if (normalized.startsWith("0027")) {
                normalized = "27" + normalized.drop(4)
            }
            normalized = if (normalized.startsWith("27")) {
                "0" + normalized.drop(2)
            } else if (trimmed.startsWith("+")) {
                "+$normalized"
            } else {
                normalized
            }
            return normalized
        }
    }
}
