/*
 * Checks whether this app is the system default dialer and builds the request that lets the user
 * choose it. On Android 10 and later the request goes through the dialer role. Earlier versions
 * use the change-default-dialer intent, which carries the package name. requestFromActivity starts
 * the request with REQUEST_DEFAULT_DIALER so the result can be matched; when no request is needed,
 * nothing is started.
 */
package com.talravio.telephony

import android.app.Activity
import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.telecom.TelecomManager

/** Helpers for asking the user to make qPhone the default dialer. */
object DialerRoles {
    /**
     * Request code that the picker's result comes back with.
     */
    const val REQUEST_DEFAULT_DIALER = 4201

    fun isDefaultDialer(context: Context): Boolean {
        val telecom = context.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
        // Compares this app's package name with the package Telecom reports as the default dialer.
        return context.packageName == telecom.defaultDialerPackage
    }

    /** The intent that opens the system's default-dialer picker, or null when unavailable/already set. */
    fun buildRequestIntent(context: Context): Intent? {
        if (isDefaultDialer(context)) return null
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val roleManager = context.getSystemService(Context.ROLE_SERVICE) as RoleManager
            // No intent when the role doesn't exist on the device or is already held.
            if (!roleManager.isRoleAvailable(RoleManager.ROLE_DIALER) ||
                roleManager.isRoleHeld(RoleManager.ROLE_DIALER)
            ) {
                null
            } else {
                roleManager.createRequestRoleIntent(RoleManager.ROLE_DIALER)
            }
        } else {
            @Suppress("DEPRECATION")
            Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER)
                .putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME, context.packageName)
        }
    }

    fun requestFromActivity(activity: Activity) {
        buildRequestIntent(activity)?.let { activity.startActivityForResult(it, REQUEST_DEFAULT_DIALER) }
    }
}
