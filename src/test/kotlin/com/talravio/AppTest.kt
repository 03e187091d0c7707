package com.talravio

import android.os.Looper
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.talravio.data.GuardStore
import com.talravio.telephony.CallRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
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
        ReflectionHelpers.setStaticField(GuardStore::class.java, "INSTANCE", null)
        ReflectionHelpers.getStaticField<MutableList<*>>(CallRegistry::class.java, "calls").clear()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        app = activity.application as MainApplication
        (app as ReactApplication).reactNativeHost.addEventListener { name, data -> events += name to js(data) }
    }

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

    companion object {
        fun js(v: Any?): Any? = when (v) {
            is WritableMap -> v.toHashMap().mapValues { js(it.value) }
            is WritableArray -> v.toArrayList().map { js(it) }
            else -> v
        }
    }
}
