/*
 * Stand-in for React Native's ReactContext and ReactApplicationContext (React Native's Android
 * library is not served): the Android context that the native modules get, the current activity,
 * the activity-event listeners and the event emitter that ReactNativeHost connects to JS.
 */
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.concurrent.CopyOnWriteArrayList

open class ReactContext(base: Context) : ContextWrapper(base) {
    /** Set by ReactActivity while it is resumed. */
    var currentActivity: Activity? = null

    internal val activityEventListeners = CopyOnWriteArrayList<ActivityEventListener>()

    /** Set once ReactNativeHost has started the instance. */
    internal var eventEmitter: DeviceEventManagerModule.RCTDeviceEventEmitter? = null

    fun addActivityEventListener(listener: ActivityEventListener) {
        activityEventListeners.add(listener)
    }

    fun hasActiveReactInstance(): Boolean = eventEmitter != null

    /** The stand-in knows one JS module: the device event emitter. */
    fun <T> getJSModule(type: Class<T>): T = type.cast(eventEmitter)
}

class ReactApplicationContext(base: Context) : ReactContext(base)
