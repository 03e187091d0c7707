/*
 * Stand-in for React Native's host (the library is not served, and the JS runtime is not part of
 * this project): ReactApplication and ReactNativeHost. The host creates the context and the
 * modules of the application's packages, delivers emitted events to its listeners, and lets a
 * caller invoke a module's @ReactMethod by module and method name with JS values (numbers as
 * Double), which is how the JS side reaches the modules.
 */
package com.facebook.react

import android.app.Application
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.CopyOnWriteArrayList

interface ReactApplication {
    val reactNativeHost: ReactNativeHost
}

abstract class ReactNativeHost(private val application: Application) {
    protected abstract fun getPackages(): List<ReactPackage>

    private var context: ReactApplicationContext? = null
    private val modules = LinkedHashMap<String, NativeModule>()
    private val eventListeners = CopyOnWriteArrayList<(String, Any?) -> Unit>()

    /** The running instance's context; the first use starts it and creates the modules. */
    val reactContext: ReactApplicationContext
        get() = context ?: ReactApplicationContext(application).also { ctx ->
            context = ctx
            ctx.eventEmitter = DeviceEventManagerModule.RCTDeviceEventEmitter { name, data ->
                eventListeners.forEach { it(name, data) }
            }
            for (module in getPackages().flatMap { it.createNativeModules(ctx) }) {
                modules[module.getName()] = module
            }
        }

    fun addEventListener(listener: (eventName: String, data: Any?) -> Unit) {
        eventListeners.add(listener)
    }

    /**
     * Calls [module]'s @ReactMethod [method] with [args] as JS passes them; numbers are converted to
     * the parameter's number type, and a trailing Promise parameter gets the returned PromiseImpl.
     */
    fun invoke(module: String, method: String, args: List<Any?>, onSettle: (PromiseImpl) -> Unit = {}): PromiseImpl {
        reactContext
        val target = modules[module] ?: throw IllegalArgumentException("No native module $module")
        val m = target.javaClass.methods.firstOrNull {
            it.name == method && it.isAnnotationPresent(ReactMethod::class.java)
        } ?: throw IllegalArgumentException("$module has no method $method")
        val promise = PromiseImpl(onSettle)
        val jsArgs = args.iterator()
        val values = m.parameterTypes.map { type ->
            if (type == Promise::class.java) promise else fromJs(if (jsArgs.hasNext()) jsArgs.next() else null, type)
        }
        try {
            m.invoke(target, *values.toTypedArray())
        } catch (e: InvocationTargetException) {
            throw e.cause ?: e
        }
        return promise
    }

    private fun fromJs(value: Any?, type: Class<*>): Any? = when (type) {
        Int::class.javaPrimitiveType -> (value as Number).toInt()
        Float::class.javaPrimitiveType -> (value as Number).toFloat()
        Double::class.javaPrimitiveType -> (value as Number).toDouble()
        else -> value
    }
}
