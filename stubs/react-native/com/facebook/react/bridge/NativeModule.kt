/*
 * Stand-in for React Native's module types (the library is not served): NativeModule,
 * ReactContextBaseJavaModule and the @ReactMethod marker that ReactNativeHost.invoke looks for.
 */
package com.facebook.react.bridge

interface NativeModule {
    fun getName(): String

    /** Called when the bridge tears the module down, e.g. on a reload. */
    fun invalidate() {}
}

abstract class ReactContextBaseJavaModule(context: ReactApplicationContext) : NativeModule

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class ReactMethod
