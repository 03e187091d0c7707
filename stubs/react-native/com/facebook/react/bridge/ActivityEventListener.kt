/* Stand-in for React Native's ActivityEventListener (the library is not served). */
package com.facebook.react.bridge

import android.app.Activity
import android.content.Intent

interface ActivityEventListener {
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?)
    fun onNewIntent(intent: Intent)
}
