package com.talravio.data

import android.content.Context
import android.content.SharedPreferences

/**
 * Wrapper around the main SharedPreferences file that holds
 * user-toggleable feature state.
 */
object GuardPrefs {
  private const val PREFS = "talravio_prefs"

  // Names match the on-disk strings; do not change.
  private const val KEY_USAGE = "usage_monitor_enabled"
  private const val KEY_WA = "wa_listener_enabled"
  private const val KEY_SIM = "last_sim_fingerprint"
  private const val KEY_SETUP_DONE = "setup_done"
  private const val KEY_ONBOARDED = "onboarded"

  /**
   * Uses the application context, so every caller shares one file whatever Context it passes.
   */
  private fun prefs(ctx: Context): SharedPreferences =
    ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  // ── Typed accessors ────────────────────────────────────────────────

  fun isUsageMonitorEnabled(context: Context): Boolean = prefs(context).getBoolean(KEY_USAGE, false)
  /**
   * apply() returns at once. Later reads in this process already see the new value, but the disk
   * write may still be pending.
   */
  fun setUsageMonitorEnabled(context: Context, v: Boolean) =
    prefs(context).edit().putBoolean(KEY_USAGE, v).apply()

  fun isWaListenerEnabled(context: Context): Boolean = prefs(context).getBoolean(KEY_WA, false)
  fun setWaListenerEnabled(context: Context, v: Boolean) =
    prefs(context).edit().putBoolean(KEY_WA, v).apply()

  /** Last-seen SIM fingerprint. */
  fun lastSimFingerprint(context: Context): String? = prefs(context).getString(KEY_SIM, null)
  /**
   * Passing null removes the stored fingerprint, so the getter then returns null again.
   */
  fun setLastSimFingerprint(context: Context, v: String?) =
    prefs(context).edit().putString(KEY_SIM, v).apply()

  fun isSetupDone(context: Context): Boolean = prefs(context).getBoolean(KEY_SETUP_DONE, false)
  fun setSetupDone(context: Context, v: Boolean) =
    prefs(context).edit().putBoolean(KEY_SETUP_DONE, v).apply()

  fun isOnboarded(context: Context): Boolean = prefs(context).getBoolean(KEY_ONBOARDED, false)
  fun setOnboarded(context: Context, v: Boolean) =
    prefs(context).edit().putBoolean(KEY_ONBOARDED, v).apply()
}
