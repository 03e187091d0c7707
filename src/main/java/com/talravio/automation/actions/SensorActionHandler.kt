/*
 * Reads battery, storage, network and build details and returns each as a small JSONObject for
 * automation actions. Nothing is kept between calls; each method queries the system service or
 * sticky broadcast afresh.
 */
package com.talravio.automation.actions

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.StatFs
import org.json.JSONObject

/** Read-only device state for the device.get* actions and the battery conditions. */
object SensorActionHandler {

    /** "level" in percent and "isCharging", from the sticky battery broadcast, else BatteryManager. */
    fun getBattery(context: Context): JSONObject {
        // Registering with a null receiver only returns the last sticky battery broadcast; when
        // there is none, the values come straight from BatteryManager instead.
        val battery = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: run {
            val manager = context.getSystemService(BatteryManager::class.java)
            return JSONObject().put("level", manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY))
                .put("isCharging", manager.isCharging)
        }
        // A missing or non-positive scale falls back to 100, so the division below is never by
        // zero.
        val scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100).takeIf { it > 0 } ?: 100
        // Integer percent, truncated: level 150 on scale 200 gives 75, and 199 on scale 1000 gives
        // 19.
        val level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / scale
        val status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        // A FULL status counts as charging as well.
        val charging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL
        return JSONObject().put("level", level).put("isCharging", charging)
    }

    /** Total and free bytes of the app's storage. */
    fun getStorageInfo(context: Context): JSONObject {
        val stat = StatFs(context.filesDir.path)
        // Free bytes are those available to the app on the filesystem that holds its private
        // files.
        return JSONObject().put("totalBytes", stat.totalBytes).put("freeBytes", stat.availableBytes)
    }

    /** Whether a network is connected, and its transport. */
    fun getNetworkInfo(context: Context): JSONObject {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        val caps = cm.activeNetwork?.let { cm.getNetworkCapabilities(it) }
        // Checks run in order, so a network with both VPN and Wi-Fi transports reports wifi.
        val transport = when {
            caps == null -> "none"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> "bluetooth"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "vpn"
            else -> "other"
        }
        // Connected means the active network advertises internet capability; with no active
        // network it is false and the type is none.
        val connected = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        return JSONObject().put("connected", connected).put("type", transport)
    }

    fun getDeviceInfo(): JSONObject = JSONObject()
        .put("model", Build.MODEL)
        .put("manufacturer", Build.MANUFACTURER)
        .put("sdk", Build.VERSION.SDK_INT)
        .put("release", Build.VERSION.RELEASE)
}
