/*
 * Keeps one row per macro id in a single SQLite table, recording the path of its JSON file, an
 * enabled flag, two run times and a creation time. Writers either upsert a whole entry or patch
 * one column by id, and readers turn each cursor row back into an IndexEntry through rowToEntry.
 * The column names used in onCreate, upsert and rowToEntry must therefore stay in step. Booleans
 * are stored as 0 or 1, and both run times may be NULL.
 */
package com.talravio.automation

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import androidx.core.content.contentValuesOf

/**
 * MacroIndex: SQLite-backed index of macro definitions.
 *
 * The macro JSON files are referenced by path; this database lets the scheduler
 * find enabled macros without parsing every JSON file.
 *
 * Schema: single table "automation_index"
 */
class MacroIndex(ctx: Context) : SQLiteOpenHelper(ctx, DB_NAME, null, DB_VERSION) {

    companion object {
        private const val DB_NAME = "macro_index.db"
        private const val DB_VERSION = 1
        private const val TABLE = "automation_index"
    }

    /**
     * Row image of the table; nextRun and lastRun are null when their column is NULL, and
     * createdAt is the sort key for getAll.
     */
    data class IndexEntry(
        val id: String,
        val path: String,       // path to the macro JSON file
        val enabled: Boolean,
        val triggerSummary: String?,
        val nextRun: Long?,
        val lastRun: Long?,
        val createdAt: Long,
    )

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS $TABLE (
                id              TEXT    PRIMARY KEY,
                path            TEXT    NOT NULL,
                enabled         INTEGER NOT NULL DEFAULT 0,
                trigger_summary TEXT,
                next_run        INTEGER,
                last_run        INTEGER,
                created_at      INTEGER NOT NULL
            )"""
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    // ── Writes ───────────────────────────────────────────────────────────────

    fun upsert(entry: IndexEntry) {
        // CONFLICT_REPLACE on the id primary key replaces the whole existing row, so a field the
        // caller leaves null here overwrites a stored value rather than keeping it.
        writableDatabase.insertWithOnConflict(TABLE, null, contentValuesOf(
            "id" to entry.id,
            "path" to entry.path,
            "enabled" to if (entry.enabled) 1 else 0,
            "trigger_summary" to entry.triggerSummary,
            "next_run" to entry.nextRun,
            "last_run" to entry.lastRun,
            "created_at" to entry.createdAt,
        ), SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun setEnabled(id: String, enabled: Boolean) {
        // An update that matches no id changes nothing and raises no error; the other setters and
        // deletes behave the same way.
        writableDatabase.update(TABLE, contentValuesOf("enabled" to if (enabled) 1 else 0), "id = ?", arrayOf(id))
    }

    fun setNextRun(id: String, nextRun: Long?) {
        writableDatabase.update(TABLE, contentValuesOf("next_run" to nextRun), "id = ?", arrayOf(id))
    }

    fun setLastRun(id: String, lastRun: Long) {
        writableDatabase.update(TABLE, contentValuesOf("last_run" to lastRun), "id = ?", arrayOf(id))
    }

    fun delete(id: String) {
        writableDatabase.delete(TABLE, "id = ?", arrayOf(id))
    }

    fun deleteByPath(path: String) {
        // The path column is not unique, so every row with this path is removed.
        writableDatabase.delete(TABLE, "path = ?", arrayOf(path))
    }

    // ── Reads ────────────────────────────────────────────────────────────────

    fun get(id: String): IndexEntry? = readableDatabase.query(TABLE, null, "id = ?", arrayOf(id), null, null, null).use {
        // Only the first row is read; since id is the primary key, at most one row can match, and
        // use closes the cursor.
        if (it.moveToFirst()) rowToEntry(it) else null
    }

    fun getAll(): List<IndexEntry> {
        val results = mutableListOf<IndexEntry>()
        // Rows come back oldest first by created_at.
        readableDatabase.query(TABLE, null, null, null, null, null, "created_at ASC").use {
            while (it.moveToNext()) results.add(rowToEntry(it))
        }
        return results
    }

    fun getEnabled(): List<IndexEntry> {
        val results = mutableListOf<IndexEntry>()
        // This query has no ORDER BY, so callers get rows in whatever order SQLite returns them.
        readableDatabase.query(TABLE, null, "enabled = 1", null, null, null, null).use {
            while (it.moveToNext()) results.add(rowToEntry(it))
        }
        return results
    }

    /**
     * The nullable integer columns are checked with isNull before getLong, so a NULL stays null
     * instead of being read as a number.
     */
    private fun rowToEntry(c: Cursor) = IndexEntry(
        id = c.getString(c.getColumnIndexOrThrow("id")),
        path = c.getString(c.getColumnIndexOrThrow("path")),
        enabled = c.getInt(c.getColumnIndexOrThrow("enabled")) == 1,
        triggerSummary = c.getString(c.getColumnIndexOrThrow("trigger_summary")),
        nextRun = c.getColumnIndexOrThrow("next_run").let { if (c.isNull(it)) null else c.getLong(it) },
        lastRun = c.getColumnIndexOrThrow("last_run").let { if (c.isNull(it)) null else c.getLong(it) },
        createdAt = c.getLong(c.getColumnIndexOrThrow("created_at")),
    )
}
