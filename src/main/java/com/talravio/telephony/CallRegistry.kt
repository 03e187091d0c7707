/*
 * Keeps the live calls in arrival order and treats the newest as the current call that the answer,
 * reject, end and DTMF helpers act on. Each add, remove and audio-state update invokes the shared
 * onChange listener so the UI can redraw. The audio state comes from in-call audio reports and is
 * dropped once the list empties. Until a new report arrives, mute and speaker then read false.
 */
package com.talravio.telephony

import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.VideoProfile

/** Tracks live calls handed over by GuardInCallService so the dialer UI can control them. */
object CallRegistry {
    private val calls = ArrayList<Call>()

    @Volatile var onChange: (() -> Unit)? = null

    @Volatile private var audioState: CallAudioState? = null

    @Synchronized
    fun add(call: Call) {
        calls.add(call)
        onChange?.invoke()
    }

    @Synchronized
    fun remove(call: Call) {
        calls.remove(call)
        // Dropped so that the last call's mute and route don't carry over to the next call.
        if (calls.isEmpty()) audioState = null
        onChange?.invoke()
    }

    @Synchronized
    fun current(): Call? = calls.lastOrNull()

    @Synchronized
    fun hasCalls(): Boolean = calls.isNotEmpty()

    fun onAudioStateChanged(state: CallAudioState) {
        audioState = state
        onChange?.invoke()
    }

    val isMuted: Boolean
        get() = audioState?.isMuted ?: false

    val isSpeakerOn: Boolean
        get() = audioState?.route == CallAudioState.ROUTE_SPEAKER

    fun hasAudioRouting(): Boolean = audioState != null

    /**
     * State codes not listed here map to "unknown".
     */
    fun stateName(state: Int): String = when (state) {
        Call.STATE_RINGING -> "ringing"
        Call.STATE_DIALING -> "dialing"
        Call.STATE_ACTIVE -> "active"
        Call.STATE_HOLDING -> "holding"
        Call.STATE_CONNECTING -> "connecting"
        Call.STATE_DISCONNECTED -> "disconnected"
        Call.STATE_DISCONNECTING -> "disconnecting"
        Call.STATE_NEW -> "new"
        else -> "unknown"
    }

    fun endCurrent() {
        current()?.disconnect()
    }

    fun answerCurrent() {
        current()?.answer(VideoProfile.STATE_AUDIO_ONLY)
    }

    fun rejectCurrent(): Boolean {
        val call = current() ?: return false
        return try {
            // Rejects without a reply text; any exception is reported as false.
            call.reject(false, null)
            true
        } catch (exc: Exception) {
            false
        }
    }

    fun playDtmf(digit: Char) {
        current()?.playDtmfTone(digit)
    }

    fun stopDtmf() {
        current()?.stopDtmfTone()
    }
}
