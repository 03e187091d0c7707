package com.talravio

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri

/**
 * A system provider (call log, contacts) in tests: answers queries from the rows given. A
 * phone_lookup query matches the number in its path; selection arguments match as substrings.
 */
class RowsProvider : ContentProvider() {
    val rows = mutableListOf<Map<String, Any?>>()

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val matching = rows.filter { row ->
            when {
                uri.pathSegments.first() == "phone_lookup" -> row.containsValue(uri.lastPathSegment)
                args != null -> args.any { arg -> row.values.any { it.toString().contains(arg.trim('%')) } }
                else -> true
            }
        }
        val columns = projection ?: rows.first().keys.toTypedArray()
        return MatrixCursor(columns).apply { matching.forEach { row -> addRow(columns.map { row[it] }) } }
    }

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}
