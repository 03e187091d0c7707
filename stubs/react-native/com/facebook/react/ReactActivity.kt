/*
 * Stand-in for React Native's ReactActivity (the library is not served): starts the application's
 * React instance, is the context's current activity while resumed, and hands activity results and
 * new intents to the modules' ActivityEventListeners.
 */
package com.facebook.react

import android.app.Activity
import android.content.Intent
import android.os.Bundle

abstract class ReactActivity : Activity() {
    private val reactContext get() = (application as ReactApplication).reactNativeHost.reactContext

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        reactContext
    }

    override fun onResume() {
        super.onResume()
        reactContext.currentActivity = this
    }

    override fun onDestroy() {
        if (reactContext.currentActivity === this) reactContext.currentActivity = null
        super.onDestroy()
    }

    @Deprecated("Deprecated in Android")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        reactContext.activityEventListeners.forEach { it.onActivityResult(this, requestCode, resultCode, data) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        reactContext.activityEventListeners.forEach { it.onNewIntent(intent) }
    }
}
