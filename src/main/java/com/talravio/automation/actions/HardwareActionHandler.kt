/*
 * Carries out device actions for automations and reports each outcome as a JSONObject, returning
 * an error entry for a missing vibrator or flash instead of throwing. Vibration takes either a
 * one-shot length or a waveform that parsePattern builds from the action's configuration. The
 * torch switches the first camera that reports a flash unit. Notifications go to one shared
 * channel, which is created on every post.
 */
package com.talravio.automation.actions

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.VibrationEffect
import android.os.Vibrator
import com.talravio.R
import org.json.JSONObject

/** Vibration, torch and notifications for the device.* actions. */
object HardwareActionHandler {
    private const val CHANNEL_ID = "automation_notifications"

    /** A one-shot vibration of [durationMs], or the waveform [pattern] (off/on ms) when given. */
    fun vibrate(context: Context, durationMs: Long, pattern: LongArray? = null): JSONObject {
        val vibrator = context.getSystemService(Vibrator::class.java)
        if (vibrator == null || !vibrator.hasVibrator()) {
            return JSONObject().put("vibrated", false).put("error", "no_vibrator")
        }
        // Repeat index -1 plays the waveform once; a pattern of [0, 200, 100, 200] waits 0 ms,
        // buzzes 200, pauses 100 and buzzes 200.
        vibrator.vibrate(
            if (pattern != null) VibrationEffect.createWaveform(pattern, -1)
            else VibrationEffect.createOneShot(durationMs, VibrationEffect.DEFAULT_AMPLITUDE)
        )
        // For a waveform the reported duration is the sum of all timings, off periods included:
        // 500 for the pattern above.
        return JSONObject().put("vibrated", true).put("durationMs", pattern?.sum() ?: durationMs)
    }

    /** The configuration's "pattern" array; null when absent or empty. */
    fun parsePattern(config: JSONObject): LongArray? {
        val arr = config.optJSONArray("pattern") ?: return null
        if (arr.length() == 0) return null
        // Entries that are not numbers become 0 through optLong.
        return LongArray(arr.length()) { arr.optLong(it) }
    }

    fun flashlightOn(context: Context): JSONObject = torch(context, true)

    fun flashlightOff(context: Context): JSONObject = torch(context, false)

    private fun torch(context: Context, on: Boolean): JSONObject {
        val cameras = context.getSystemService(CameraManager::class.java)
        val id = cameras.cameraIdList.firstOrNull {
            cameras.getCameraCharacteristics(it).get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
        } ?: return JSONObject().put("success", false).put("error", "no_flash")
        cameras.setTorchMode(id, on)
        return JSONObject().put("success", true).put("torch", on)
    }

    /** Posts a notification on the automation channel. */
    fun showNotification(context: Context, title: String, body: String): JSONObject {
        val nm = context.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Automation notifications", NotificationManager.IMPORTANCE_DEFAULT)
        )
        // The id is the current millisecond time modulo 100000, so a clock reading of 123456789
        // gives 56789.
        val id = (System.currentTimeMillis() % 100000).toInt()
        nm.notify(
            id,
            Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_qphone)
                .setContentTitle(title).setContentText(body).build(),
        )
        return JSONObject().put("posted", true).put("id", id)
    }
}
