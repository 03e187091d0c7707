/*
 * Stand-in for the app's JS side (React Native's JS runtime is not part of this project), run
 * inside Robolectric: it starts MainActivity through the React Native stand-in, then reads one
 * call a line from standard input, `Module.method` followed by its arguments as JSON values,
 * e.g. `Guard.addBlockedCode "*120#" "bank"`. It prints what each call resolves (as JSON) or its
 * rejection, and every event the modules emit, until the input ends.
 */
package standin

import android.os.Looper
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.talravio.MainActivity
import kotlin.system.exitProcess
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.Request
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class JsConsole {
    @Test
    fun run() {
        AndroidKeyStoreStandIn.install()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val host = (activity.application as ReactApplication).reactNativeHost
        host.addEventListener { name, data -> println("event $name ${json(data)}") }
        println("ready: type Module.method followed by JSON arguments")
        System.`in`.bufferedReader().forEachLine { line ->
            val tokens = JSONTokener(line)
            val call = line.trim().substringBefore(' ')
            if (call.isEmpty()) return@forEachLine
            tokens.skipPast(call)
            val args = ArrayList<Any?>()
            while (tokens.more() && tokens.nextClean() != 0.toChar()) {
                tokens.back()
                args += tokens.nextValue().let { if (it is Number) it.toDouble() else it.takeIf { v -> v != JSONObject.NULL } }
            }
            try {
                val (module, method) = call.split('.', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                val promise = host.invoke(module, method, args) { println("$call -> ${settled(it)}") }
                if (!promise.settled) println("$call -> pending")
            } catch (e: Exception) {
                println("$call -> error ${e.message}")
            }
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun settled(p: PromiseImpl) =
        if (p.code == null) json(p.value) else "rejected ${p.code}: ${p.message}"

    private fun json(v: Any?): String =
        JSONArray().put(plain(v)).toString().removeSurrounding("[", "]").replace("\\/", "/")

    private fun plain(v: Any?): Any? = when (v) {
        is WritableMap -> JSONObject(v.toHashMap().mapValues { plain(it.value) ?: JSONObject.NULL })
        is WritableArray -> JSONArray(v.toArrayList().map { plain(it) ?: JSONObject.NULL })
        null -> JSONObject.NULL
        else -> v
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore().run(Request.method(JsConsole::class.java, "run"))
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
