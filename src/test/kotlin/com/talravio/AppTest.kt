package com.talravio

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Looper
import androidx.work.Configuration
import androidx.work.impl.TestWorkManagerImpl
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.talravio.data.GuardStore
import com.talravio.telephony.CallRegistry
import java.io.File
import java.util.concurrent.Executor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** Starts the app as Android does and reaches its modules through the React Native stand-in. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var activity: MainActivity
    lateinit var app: MainApplication
    val events = mutableListOf<Pair<String, Any?>>()

    @Before
    fun startApp() {
        // Singletons outlive a test: give each test a fresh store, call list and WorkManager.
        val direct = Executor { it.run() }
        val work = Configuration.Builder().setExecutor(direct).setTaskExecutor(direct).build()
        val context = RuntimeEnvironment.getApplication()
        WorkManagerImpl.setDelegate(TestWorkManagerImpl(context, work, WorkManagerTaskExecutor(direct)))
        ReflectionHelpers.setStaticField(GuardStore::class.java, "INSTANCE", null)
        ReflectionHelpers.getStaticField<MutableList<*>>(CallRegistry::class.java, "calls").clear()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        app = activity.application as MainApplication
        app.reactNativeHost.addEventListener { name, data -> events += name to js(data) }
    }

    @After
    fun stopWorkManager() = WorkManagerImpl.setDelegate(null)

    /** Invokes a bridge method as JS does (numbers as Double) and returns its promise. */
    fun invoke(module: String, method: String, vararg args: Any?): PromiseImpl =
        app.reactNativeHost.invoke(module, method, args.map { if (it is Number) it.toDouble() else it })

    /** The value that the method resolved, as plain maps and lists. */
    fun call(module: String, method: String, vararg args: Any?): Any? {
        val p = invoke(module, method, *args)
        assertTrue("$module.$method settled", p.settled)
        assertEquals("$module.$method rejected: ${p.message}", null, p.code)
        return js(p.value)
    }

    fun guard(method: String, vararg args: Any?) = call("Guard", method, *args)
    fun automation(method: String, vararg args: Any?) = call("Automation", method, *args)

    fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Writes a macro file into Macros/Active and indexes it as enabled; returns its path. */
    fun macro(id: String, json: String): String {
        val path = File(app.filesDir, "MobileAutomation/Macros/Active/$id.macro").path
        automation("writeFile", path, json)
        automation("upsertIndex", id, path, true, "test")
        return path
    }

    /** Runs every service start the app asked for, as Android would, and waits for their work. */
    fun runStartedServices(): List<Intent> {
        val started = ArrayList<Intent>()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            started += intent
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Service>
            Robolectric.buildService(type, intent).create().startCommand(0, started.size)
            awaitAppThreads()
        }
        return started
    }

    /** Waits until no other thread runs the app's code (macro dispatch, AutomationService runs). */
    fun awaitAppThreads() {
        val deadline = System.currentTimeMillis() + 10_000
        do {
            Thread.sleep(50)
            val busy = Thread.getAllStackTraces().any { (thread, stack) ->
                thread != Thread.currentThread() && stack.any { it.className.startsWith("com.talravio") }
            }
        } while (busy && System.currentTimeMillis() < deadline)
    }

    /** Titles of the notifications the app has posted. */
    fun notificationTitles(): List<String?> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .map { it.extras.getString(Notification.EXTRA_TITLE) }

    companion object {
        fun js(v: Any?): Any? = when (v) {
            is WritableMap -> v.toHashMap().mapValues { js(it.value) }
            is WritableArray -> v.toArrayList().map { js(it) }
            else -> v
        }
    }
}
