/* Stand-in for React Native's DeviceEventManagerModule (the library is not served). */
package com.facebook.react.modules.core

object DeviceEventManagerModule {
    fun interface RCTDeviceEventEmitter {
        fun emit(eventName: String, data: Any?)
    }
}
