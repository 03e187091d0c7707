/*
 * Drives the automation and guard bridge methods against real files in the app's storage and
 * against activity results. Each test calls a method as JS would and checks both the resolved
 * value and what ended up on disk or in the started intents. Rejections are read from the promise
 * code instead of the value.
 */
package com.talravio

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class AutomationFilesTest : AppTest() {
    /**
     * Re-read through the bridge on each use, so it matches the app's macro folder.
     */
    private val macros get() = automation("getMacroDir") as String

    @Test
    fun `A1 macro files are written, listed, read, moved, copied and deleted`() {
        automation("initDirectories")
        assertTrue(File(app.filesDir, "MobileAutomation/Executions/execution-logs").isDirectory)
        val active = "$macros/Active/m1.macro"
        automation("writeFile", active, "{\"id\":\"m1\"}")
        assertEquals(listOf("m1.macro"), (automation("listMacros") as List<*>).map { (it as Map<*, *>)["filename"] })
        assertEquals("{\"id\":\"m1\"}", automation("readFile", active))
        val disabled = "$macros/Disabled/m1.macro"
        // After the move the Active file is gone; copying it back and deleting the Disabled copy
        // leaves only the Active path listed.
        automation("moveFile", active, disabled)
        assertEquals(false, automation("fileExists", active))
        automation("copyFile", disabled, active)
        assertEquals(true, automation("deleteFile", disabled))
        assertEquals(listOf(active), (automation("listMacros") as List<*>).map { (it as Map<*, *>)["path"] })
        // Reading a missing file rejects with file_not_found instead of resolving null.
        assertEquals("file_not_found", invoke("Automation", "readFile", disabled).code)
    }

    @Test
    fun `A2 backups and exports stay in their folders`() {
        val source = "$macros/Active/m1.macro"
        automation("writeFile", source, "{}")
        val backup = automation("createBackup", source) as String
        assertTrue(backup.contains("/MobileAutomation/Backups/m1-backup-"))
        assertEquals("{}", File(backup).readText())
        val export = automation("saveExportFile", "m1.macro", "{}") as String
        assertEquals(File(app.filesDir, "MobileAutomation/Exports/m1.macro").path, export)
        // A name that climbs out with ../ is rejected, so exports cannot be written outside
        // Exports.
        assertEquals("export_failed", invoke("Automation", "saveExportFile", "../x", "{}").code)
        assertEquals(36, (automation("generateId") as String).length)
    }

    @Test
    fun `A3 a picked macro file is read through the activity result, and a cancel resolves null`() {
        val picked = File(app.cacheDir, "shared.macro").apply { writeText("{\"id\":\"x\"}") }
        // The promise stays pending until the activity result arrives; the test feeds back a plain
        // file URI.
        val pick = invoke("Automation", "pickMacroFile")
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        assertEquals(mapOf("content" to "{\"id\":\"x\"}", "filename" to "shared.macro"), js(pick.value))

        val cancelled = invoke("Automation", "pickMacroFile")
        // A cancelled pick settles with null rather than rejecting.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertTrue(cancelled.settled)
        assertNull(cancelled.value)
    }

    @Test
    fun `A4 a file is shared as a FileProvider URI in a chooser`() {
        val export = automation("saveExportFile", "m1.macro", "{}") as String
        automation("shareFile", export, "Share macro")
        // The chooser wraps the inner intent, whose stream extra carries the file.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val uri = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        assertEquals("com.talravio.fileprovider", uri.authority)
        // Reading through the content resolver shows that the provider serves the exported file's
        // bytes.
        assertEquals("{}", app.contentResolver.openInputStream(uri)!!.reader().readText())
    }

    @Test
    fun `A5 a picked save folder is kept, written to and removed`() {
        // Registers DocumentTree under its authority so the picked tree URI resolves to files
        // under its root.
        val tree = Robolectric.setupContentProvider(DocumentTree::class.java, DocumentTree.AUTHORITY)
        val pick = invoke("Automation", "pickSaveFolder")
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.action)
        // Returning the tree URI as the activity result both resolves the pick and adds the folder
        // to listSaveFolders.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(tree.treeUri))
        val folder = tree.treeUri.toString()
        assertEquals(folder, (js(pick.value) as Map<*, *>)["uri"])
        assertEquals(listOf(folder), (automation("listSaveFolders") as List<*>).map { (it as Map<*, *>)["uri"] })

        automation("writeToSaveFolder", folder, "report.txt", "a longer first text")
        // The shorter second write must replace the file: writing over it in place would leave
        // "seconder first text".
        automation("writeToSaveFolder", folder, "report.txt", "second")
        assertEquals("second", File(tree.root, "report.txt").readText())
        automation("removeSaveFolder", folder)
        assertEquals(emptyList<Any>(), automation("listSaveFolders"))
    }

    @Test
    fun `G8 a recording is copied into a save folder over a file of that name`() {
        val tree = Robolectric.setupContentProvider(DocumentTree::class.java, DocumentTree.AUTHORITY)
        File(tree.root, "call.m4a").writeText("an older and longer recording")
        val source = File(app.cacheDir, "rec.m4a").apply { writeText("new") }
        // The existing call.m4a is replaced, and the returned URI is that same document, not a
        // second one.
        val uri = guard("copyFileToSaveFolder", source.path, tree.treeUri.toString(), "call.m4a", true) as String
        assertEquals(DocumentsContract.buildDocumentUriUsingTree(tree.treeUri, "call.m4a").toString(), uri)
        assertEquals("new", File(tree.root, "call.m4a").readText())
        // Passing true removed the source after copying, so the next call, with no source left,
        // rejects with copy_failed.
        assertEquals(false, source.exists())
        assertEquals("copy_failed", invoke("Guard", "copyFileToSaveFolder", source.path, tree.treeUri.toString(), "x.m4a", false).code)
    }
}
