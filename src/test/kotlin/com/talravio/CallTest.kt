package com.talravio

import android.Manifest
import android.app.role.RoleManager
import android.content.Context
import android.net.Uri
import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.TelecomManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class CallTest : AppTest() {
    @Test
    fun `G6 the current call is reported, controlled and its changes emitted`() {
        val telecom = FakeTelecom()
        telecom.addCall("+27821234567")
        val call = guard("getCurrentCall") as Map<*, *>
        assertEquals("ringing", call["state"])
        assertEquals("+27821234567", call["number"])
        assertEquals(false, call["muted"])
        assertEquals(false, call["speakerOn"])

        events.clear()
        telecom.service.onCallAudioStateChanged(
            CallAudioState(true, CallAudioState.ROUTE_SPEAKER, CallAudioState.ROUTE_SPEAKER or CallAudioState.ROUTE_EARPIECE)
        )
        val emitted = events.single { it.first == "GuardCall" }.second as Map<*, *>
        assertEquals(true, emitted["muted"])
        assertEquals(true, emitted["speakerOn"])

        guard("answerCall")
        assertEquals(true, guard("setMuted", true))
        assertEquals(true, guard("setSpeakerOn", false))
        assertEquals(false, guard("playDtmf", ""))
        assertEquals(true, guard("playDtmf", "12"))
        guard("stopDtmf")
        assertEquals(true, guard("silenceRinger"))
        assertEquals(true, guard("rejectCall"))
        guard("endCall")
        assertEquals(
            listOf("answerCall", "playDtmfTone", "stopDtmfTone", "rejectCall", "disconnectCall"),
            telecom.requests,
        )
    }

    @Test
    fun `G5 a call is placed through Telecom only with CALL_PHONE`() {
        assertEquals("no_permission", invoke("Guard", "placeCall", "0821234567").code)
        grant(Manifest.permission.CALL_PHONE)
        assertEquals(true, guard("placeCall", "0821234567"))
        val placed = shadowOf(app.getSystemService(Context.TELECOM_SERVICE) as TelecomManager).lastOutgoingCall
        assertEquals(Uri.fromParts("tel", "0821234567", null), placed.address)
    }
}
