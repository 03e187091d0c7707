package com.talravio.monitor

import android.content.Context
import android.telephony.TelephonyManager
import com.talravio.data.GuardPrefs
import com.talravio.data.GuardStore

/** Raises an alert when the SIM (state, operator, country) differs from the one seen before. */
object SimWatch {

    /** True when the SIM changed; the first check only remembers the current one. */
    fun checkAndMaybeAlert(context: Context): Boolean {
        val tm = context.getSystemService(TelephonyManager::class.java)
        val state = tm.simState
        val operator = tm.simOperator.orEmpty()
        val current = "$state|$operator|${tm.simCountryIso.orEmpty()}"
        val last = GuardPrefs.lastSimFingerprint(context)
        if (last == current) return false
        GuardPrefs.setLastSimFingerprint(context, current)
        if (last == null) return false
        val detail = if (state == TelephonyManager.SIM_STATE_ABSENT) "SIM removed"
            else "Operator ${operator.ifEmpty { "unknown" }}"
        val store = GuardStore.get(context)
        store.addAlert("sim_change", "SIM card changed", detail)
        store.addActivity("sim_change", "SIM card changed", detail)
        return true
    }
}
