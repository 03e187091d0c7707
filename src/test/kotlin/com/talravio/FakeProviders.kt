/*
 * Serves provider content to tests. RowsProvider answers cursor queries from an in-memory row
 * list, and DocumentTree exposes a cache folder as a documents tree whose ids are paths relative
 * to its root. Tests register them with Robolectric under a system authority or
 * DocumentTree.AUTHORITY, then fill or read them directly. Inserts, updates and deletes through
 * the resolver change nothing and report nothing changed.
 */
package com.talravio

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import java.io.File

/**
 * A system provider (call log, contacts) in tests: answers queries from the rows given. A
 * phone_lookup query matches the number in its path; selection arguments match as substrings.
 */
class RowsProvider : ContentProvider() {
    /**
     * Filled by tests after setup. Each map is one row, keyed by column name.
     */
    val rows = mutableListOf<Map<String, Any?>>()

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val matching = rows.filter { row ->
            when {
                // For phone_lookup the number is the last path segment and must equal some column
                // value exactly. Selection text is ignored in every case.
                uri.pathSegments.first() == "phone_lookup" -> row.containsValue(uri.lastPathSegment)
                // Percent signs are trimmed so a LIKE-style argument such as "%andi%" matches
                // "Thandi Nkosi" by substring. One matching argument is enough.
                args != null -> args.any { arg -> row.values.any { it.toString().contains(arg.trim('%')) } }
                else -> true
            }
        }
        // Without a projection the columns come from the first row, so rows must not be empty in
        // that case. A column that a row lacks reads as null.
        val columns = projection ?: rows.first().keys.toTypedArray()
        return MatrixCursor(columns).apply { matching.forEach { row -> addRow(columns.map { row[it] }) } }
    }

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}

/** A document tree (what a folder picker grants) over a folder: document ids are paths under it. */
class DocumentTree : ContentProvider() {
    /**
     * Created on first use under the provider's cache folder.
     */
    val root by lazy { File(context!!.cacheDir, "tree").apply { mkdirs() } }
    /**
     * "." is the root's document id, which file resolves to root itself.
     */
    val treeUri: Uri get() = DocumentsContract.buildTreeDocumentUri(AUTHORITY, ".")

    private fun file(uri: Uri) = File(root, DocumentsContract.getDocumentId(uri))

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        // A URI ending in "children" lists the document's folder; any other URI returns the
        // document alone.
        val files = if (uri.lastPathSegment == "children") file(uri).listFiles()!!.toList() else listOf(file(uri))
        val columns = projection ?: arrayOf(Document.COLUMN_DOCUMENT_ID)
        return MatrixCursor(columns).apply {
            files.forEach { f ->
                addRow(columns.map {
                    when (it) {
                        // The root's relative path is empty, so it is reported as "." to match
                        // treeUri.
                        Document.COLUMN_DOCUMENT_ID -> f.relativeTo(root).path.ifEmpty { "." }
                        Document.COLUMN_DISPLAY_NAME -> f.name
                        Document.COLUMN_MIME_TYPE -> if (f.isDirectory) Document.MIME_TYPE_DIR else "application/octet-stream"
                        else -> null
                    }
                })
            }
        }
    }

    /**
     * Every call is handled as document creation, whatever the method. The parent comes from
     * EXTRA_URI and the name from the display-name extra, and an empty file is created there.
     */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        val parent = extras!!.getParcelable<Uri>(DocumentsContract.EXTRA_URI)!!
        val created = File(file(parent), extras.getString(Document.COLUMN_DISPLAY_NAME)!!).apply { createNewFile() }
        // The new document's id is its path relative to root, so later queries and openFile
        // resolve it back to the same file.
        val uri = DocumentsContract.buildDocumentUriUsingTree(parent, created.relativeTo(root).path)
        return Bundle().apply { putParcelable(DocumentsContract.EXTRA_URI, uri) }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    companion object {
        const val AUTHORITY = "com.talravio.test.documents"
    }
}
