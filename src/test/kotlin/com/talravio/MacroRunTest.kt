/*
 * Runs macros end to end: executeMacro starts AutomationService, and runStartedServices or an
 * explicit service build runs it. Results are checked through files written, notifications, the
 * execution log and the macro index. The log is read back as JSON, newest first and keyed by macro
 * name. A local HttpServer on a free port serves the http.get actions, and the last two tests
 * cover index entries and encrypted credentials.
 */
package com.talravio

import com.sun.net.httpserver.HttpServer
import com.talravio.automation.AutomationService
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import standin.AndroidKeyStoreStandIn

class MacroRunTest : AppTest() {
    @Test
    fun `A9 and A11 a macro runs its actions with variables, stops on an error and logs the run`() {
        // Port 0 lets the system pick a free port, which is read back through server.address.port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/ping") { it.sendResponseHeaders(200, 4); it.responseBody.use { b -> b.write("pong".toByteArray()) } }
        server.start()
        try {
            // The saveTxt filename uses the macro's name, so the file is "daily report.txt". The
            // read of /missing fails with onError stop, so the notify after it never runs.
            val path = macro("m1", """{"name":"daily report","variables":{"who":"world"},"actions":[
                {"type":"file.saveTxt","configuration":{"filename":"{{macro_name}}.txt","content":"hello {{who}}"}},
                {"type":"http.get","configuration":{"url":"http://127.0.0.1:${server.address.port}/ping"}},
                {"type":"file.read","configuration":{"path":"/missing"},"onError":"stop"},
                {"type":"device.notify","configuration":{"title":"not reached"}}]}""")
            automation("executeMacro", path, "m1")
            runStartedServices()
        } finally {
            // Stopped in finally so a failing run does not leave the port open.
            server.stop(0)
        }
        assertEquals("hello world", File(app.filesDir, "MobileAutomation/Outputs/Documents/daily report.txt").readText())
        assertTrue("not reached" !in notificationTitles())
        // The log is read by the macro's name, not by its index id m1.
        val run = JSONArray(automation("readExecutionLog", "daily report", 10) as String).getJSONObject(0)
        assertEquals("action_failed: file.read", run.getString("reason"))
        val steps = run.getJSONArray("steps")
        // Three steps are logged: the failing read is included, the notify is not.
        assertEquals(3, steps.length())
        assertTrue(steps.getJSONObject(1).getString("output").contains("\"body\":\"pong\""))
        // A run records lastRun on the macro's index entry.
        assertTrue((automation("getIndexEntry", "m1") as Map<*, *>).containsKey("lastRun"))
    }

    @Test
    fun `A9 continueOnError carries a failing action on, without it a failing or throwing action stops the run`() {
        // continueOnError outranks the step's onError abort, so the failing read does not end the
        // run. The second step's ../../ path then fails as an invalid output path, while the run
        // still counts as a success.
        val path = macro("m2", """{"name":"m2","executionSettings":{"continueOnError":true},"actions":[
            {"type":"file.read","configuration":{"path":"/missing"},"onError":"abort"},
            {"type":"file.saveTxt","configuration":{"filename":"../../escape.txt"}}]}""")
        automation("executeMacro", path, "m2")
        runStartedServices()
        // Rewritten without continueOnError, the abort now ends the run at the read.
        File(path).writeText("""{"name":"m2","actions":[{"type":"file.read","onError":"abort"}]}""")
        automation("executeMacro", path, "m2")
        runStartedServices()
        // A limit of 1 returns only the newest run. With limit 5, index 1 is the first run.
        val log = JSONArray(automation("readExecutionLog", "m2", 1) as String)
        assertEquals(1, log.length())
        assertEquals("action_failed: file.read", log.getJSONObject(0).getString("reason"))
        val first = JSONArray(automation("readExecutionLog", "m2", 5) as String).getJSONObject(1)
        assertEquals(true, first.getBoolean("success"))
        assertTrue(first.getJSONArray("steps").getJSONObject(1).getString("error").startsWith("invalid output path"))
        // Writing into a folder that does not exist throws; with no onError the run stops there.
        File(path).writeText("""{"name":"m2","actions":[{"type":"file.saveTxt","configuration":{"filename":"new/a.txt"}},
            {"type":"device.notify","configuration":{"title":"after"}}]}""")
        automation("executeMacro", path, "m2")
        runStartedServices()
        val last = JSONArray(automation("readExecutionLog", "m2", 1) as String).getJSONObject(0)
        assertEquals("action_failed: file.saveTxt", last.getString("reason"))
        assertTrue("after" !in notificationTitles())
    }

    @Test
    fun `A9 the service stops with its newest start when the last running macro ends`() {
        // arrived tells the test that the slow request has reached the server, and release holds
        // its answer until the quick macro has finished.
        val arrived = CountDownLatch(1)
        val release = CountDownLatch(1)
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/slow") { arrived.countDown(); release.await(); it.sendResponseHeaders(204, -1); it.close() }
        server.start()
        val slow = macro("slow", """{"name":"slow","actions":[{"type":"http.get",
            "configuration":{"url":"http://127.0.0.1:${server.address.port}/slow"}}]}""")
        automation("executeMacro", slow, "slow")
        // The service is built from the intent that executeMacro started, with start id 1.
        val service = Robolectric.buildService(AutomationService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        arrived.await()
        // A later macro ends while the first is still running.
        automation("executeMacro", macro("quick", """{"name":"quick","actions":[]}"""), "quick")
        // The quick macro reaches the same service instance with start id 2.
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        // The quick run's log file shows it has ended, and the extra pause gives its remaining
        // steps time to finish before the slow run is let go.
        while (!File(app.filesDir, "MobileAutomation/Executions/execution-logs/quick.jsonl").exists()) Thread.sleep(20)
        Thread.sleep(200)
        release.countDown()
        awaitAppThreads()
        server.stop(0)
        // The service must stop with start id 2, the newest, and only after the slow run, the last
        // one running, ends.
        assertEquals(2, shadowOf(service.get()).stopSelfId)
    }

    @Test
    fun `A10 index entries are added, read and removed`() {
        // Arguments are id, path, enabled and trigger summary, read back under those keys.
        automation("upsertIndex", "m3", "/x/m3.macro", false, "time.daily")
        val entry = automation("getIndexEntry", "m3") as Map<*, *>
        assertEquals("/x/m3.macro", entry["path"])
        assertEquals(false, entry["enabled"])
        assertEquals("time.daily", entry["triggerSummary"])
        automation("removeFromIndex", "m3")
        assertNull(automation("getIndexEntry", "m3"))
    }

    @Test
    fun `A12 credentials are stored encrypted, listed, read back and deleted`() {
        // Must run before the first credential call.
        AndroidKeyStoreStandIn.install()
        automation("storeCredential", "api", "s3cret")
        // Nothing stored under the credentials preferences may contain the plain secret.
        val stored = app.getSharedPreferences("automation_credentials", 0).all.values.joinToString()
        assertTrue(!stored.contains("s3cret"))
        assertEquals(listOf("api"), automation("listCredentials"))
        assertEquals("s3cret", automation("retrieveCredential", "api"))
        automation("deleteCredential", "api")
        assertNull(automation("retrieveCredential", "api"))
        assertEquals(emptyList<Any>(), automation("listCredentials"))
    }
}
