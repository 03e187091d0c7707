/*
 * Sets up the process: the React Native host gets its native modules from GuardPackage,
 * WorkManager takes its configuration from here when first used, and the crash recorder is
 * installed at startup.
 */
package com.talravio

import android.app.Application
import androidx.work.Configuration
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.talravio.bridge.GuardPackage
import com.talravio.diagnostics.CrashLog

class MainApplication : Application(), ReactApplication, Configuration.Provider {
    override val reactNativeHost: ReactNativeHost = object : ReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> = listOf(GuardPackage())
    }

    // WorkManager initialises on demand from this configuration.
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        // Installed before any other startup work, so crashes from later startup code are recorded
        // too.
        CrashLog.install(this)
    }
}
