/*
 * Drives GuardInCallService through FakeTelecom to check how the app reports, controls, blocks and
 * records calls. It also covers the dialer role request, outgoing calls and call macros. Each test
 * adds calls the way Telecom would, then asserts on the guard answers, the emitted events, the
 * adapter request names FakeTelecom records, and the notification titles. Blocking and
 * decline-macro decisions take effect as the call is added, so a rejected call never becomes the
 * current call.
 */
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
        // A newly added call is ringing, and mute and speaker both start false before any audio
        // state arrives.
        val call = guard("getCurrentCall") as Map<*, *>
        assertEquals("ringing", call["state"])
        assertEquals("+27821234567", call["number"])
        assertEquals(false, call["muted"])
        assertEquals(false, call["speakerOn"])

        // Cleared so that exactly one GuardCall event can be picked out, caused by the audio
        // change alone.
        events.clear()
        // The state is muted with the speaker route, so the emitted map must carry both flags as
        // true.
        telecom.service.onCallAudioStateChanged(
            CallAudioState(true, CallAudioState.ROUTE_SPEAKER, CallAudioState.ROUTE_SPEAKER or CallAudioState.ROUTE_EARPIECE)
        )
        val emitted = events.single { it.first == "GuardCall" }.second as Map<*, *>
        assertEquals(true, emitted["muted"])
        assertEquals(true, emitted["speakerOn"])

        guard("answerCall")
        assertEquals(true, guard("setMuted", true))
        assertEquals(true, guard("setSpeakerOn", false))
        // An empty tone string is refused and sends no request, while "12" yields true.
        assertEquals(false, guard("playDtmf", ""))
        assertEquals(true, guard("playDtmf", "12"))
        guard("stopDtmf")
        assertEquals(true, guard("silenceRinger"))
        assertEquals(true, guard("rejectCall"))
        guard("endCall")
        // Only these adapter requests are recorded, in this order. Mute, speaker and ringer
        // silencing return true without adding an entry here.
        assertEquals(
            listOf("answerCall", "playDtmfTone", "stopDtmfTone", "rejectCall", "disconnectCall"),
            telecom.requests,
        )
    }

    @Test
    fun `G4 an incoming call that matches a blocked pattern is rejected and logged`() {
        // A bare "*" pattern is refused, while "082*" is stored with its label.
        assertEquals(false, guard("addBlockedCallPattern", "*", null))
        assertEquals(true, guard("addBlockedCallPattern", "082*", "spam"))
        assertEquals("082*", ((guard("listBlockedCallPatterns") as List<*>).single() as Map<*, *>)["pattern"])
        val telecom = FakeTelecom()
        // The spaced international form of an 082 number still matches the pattern. It is rejected
        // before it is shown, logged as blocked_call, and given no incoming-call notification.
        telecom.addCall("+27 82 123 4567")
        assertEquals(listOf("rejectCall"), telecom.requests)
        assertNull(guard("getCurrentCall"))
        assertTrue("Incoming call" !in notificationTitles())
        val logged = (guard("listActivity", 10) as List<*>).single() as Map<*, *>
        assertEquals("blocked_call", logged["type"])
        // A number outside the pattern becomes the current call and raises the incoming-call
        // notification.
        telecom.addCall("0831234567")
        assertEquals("0831234567", (guard("getCurrentCall") as Map<*, *>)["number"])
        assertTrue("Incoming call" in notificationTitles())
        // A dialing (outgoing) call that matches the pattern is not rejected: the request list
        // keeps its single entry and no second activity row is logged.
        telecom.addCall("0825550123", Call.STATE_DIALING)
        assertEquals(listOf("rejectCall"), telecom.requests)
        assertEquals("0825550123", (guard("getCurrentCall") as Map<*, *>)["number"])
        assertEquals(1, (guard("listActivity", 10) as List<*>).size)
    }

    @Test
    fun `G2 the dialer role picker is launched from the activity until the role is held`() {
        assertEquals(false, guard("isDefaultDialer"))
        // Once the dialer role is available, the request starts the role picker for a result with
        // request code 4201.
        shadowOf(app.getSystemService(RoleManager::class.java)).addAvailableRole(RoleManager.ROLE_DIALER)
        assertEquals(true, guard("requestDefaultDialer"))
        assertEquals(4201, shadowOf(activity).nextStartedActivityForResult.requestCode)

        // With the app already the default dialer, the request still returns true but starts no
        // activity.
        shadowOf(app.getSystemService(TelecomManager::class.java)).setDefaultDialerPackage("com.talravio")
        assertEquals(true, guard("isDefaultDialer"))
        assertEquals(true, guard("requestDefaultDialer"))
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun `G5 a call is placed through Telecom only with CALL_PHONE`() {
        // Without CALL_PHONE the call fails with the error code no_permission rather than a value.
        assertEquals("no_permission", invoke("Guard", "placeCall", "0821234567").code)
        grant(Manifest.permission.CALL_PHONE)
        assertEquals(true, guard("placeCall", "0821234567"))
        // The shadow TelecomManager keeps the last placed call, whose address must be the tel: URI
        // of the dialled number.
        val placed = shadowOf(app.getSystemService(Context.TELECOM_SERVICE) as TelecomManager).lastOutgoingCall
        assertEquals(Uri.fromParts("tel", "0821234567", null), placed.address)
    }

    @Test
    fun `G8 a call recording starts once and stops`() {
        assertEquals(false, guard("isCallRecording"))
        assertEquals(true, guard("startCallRecording"))
        assertEquals(true, guard("isCallRecording"))
        // A second start while already recording still returns true, and a single stop then ends
        // the recording.
        assertEquals(true, guard("startCallRecording"))
        guard("stopCallRecording")
        assertEquals(false, guard("isCallRecording"))
        // Stopping when nothing is recording returns null.
        assertNull(guard("stopCallRecording"))
    }

    @Test
    fun `E5 a call macro declines a matching call, and an unanswered call runs missed-call macros`() {
        macro("decline", """{"name":"decline","triggers":[{"type":"communication.incoming_call",
            "configuration":{"numbers":["0821234567"]}}],"actions":[{"type":"call.decline"}]}""")
        macro("missed", """{"name":"missed","triggers":[{"type":"communication.missed_call"}],
            "actions":[{"type":"device.notify","configuration":{"title":"Missed {{caller}}"}}]}""")
        val telecom = FakeTelecom()
        // The decline macro's 0821234567 matches the +27 form, so the call is rejected in the same
        // way as a blocked one.
        val declined = telecom.addCall("+27821234567")
        assertEquals(listOf("rejectCall"), telecom.requests)
        assertNull(guard("getCurrentCall"))
        assertTrue("Incoming call" !in notificationTitles())
        // Removing the declined call must not run the missed-call macro; the final filter shows
        // only one Missed title.
        telecom.service.onCallRemoved(declined)

        val missed = telecom.addCall("0831234567")
        assertTrue(guard("getCurrentCall") != null)
        // A call that was shown, never answered and then removed runs the missed-call macro with
        // its number as the caller.
        telecom.service.onCallRemoved(missed)
        awaitAppThreads()
        assertEquals(listOf("Missed 0831234567"), notificationTitles().filter { it!!.startsWith("Missed") })
    }
}
