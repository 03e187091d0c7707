/*
 * Plays Telecom's part toward GuardInCallService. addCall builds a Call with details and state and
 * passes it to onCallAdded. Every request the app makes on a call goes through a proxy adapter
 * that only records the method name, so tests can compare requests with the calls they expected.
 */
package com.talravio

import android.net.Uri
import android.telecom.Call
import android.telecom.InCallAdapter
import android.telecom.ParcelableCall
import android.telecom.Phone
import com.android.internal.telecom.IInCallAdapter
import com.talravio.telephony.GuardInCallService
import java.lang.reflect.Proxy
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** Telecom's side of a call: hands calls to GuardInCallService and records what the app asks of them. */
class FakeTelecom {
    /**
     * Names of the IInCallAdapter methods invoked, in call order and with repeats kept.
     */
    val requests = mutableListOf<String>()
    /**
     * Built and created through Robolectric, so its lifecycle has started before the first call is
     * added.
     */
    val service: GuardInCallService = Robolectric.buildService(GuardInCallService::class.java).create().get()
    private val adapter = InCallAdapter(
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IInCallAdapter::class.java)) { _, method, _ ->
            requests += method.name
            // The proxy returns null and has no other effect.
            null
        } as IInCallAdapter
    )
    /**
     * Counter that gives each call added by this instance a distinct id: call1, call2 and so on.
     */
    private var ids = 0

    /**
     * A call with [number] in [state] (ringing: incoming, dialing: outgoing), added to the service as
     * Telecom adds it.
     */
    fun addCall(number: String, state: Int = Call.STATE_RINGING): Call {
        val id = "call${++ids}"
        val call = ReflectionHelpers.callConstructor(
            Call::class.java,
            ClassParameter.from(Phone::class.java, null),
            ClassParameter.from(String::class.java, id),
            ClassParameter.from(InCallAdapter::class.java, adapter),
            ClassParameter.from(String::class.java, "com.talravio"),
            ClassParameter.from(Int::class.javaPrimitiveType, 34),
        )
        // The handle is a tel: URI of the number, which the app reads as the caller.
        val parcel = ParcelableCall.ParcelableCallBuilder().setId(id).setState(state)
            .setHandle(Uri.fromParts("tel", number, null))
            .setChildCallIds(emptyList()).setConferenceableCallIds(emptyList()).createParcelableCall()
        shadowOf(call).setDetails(Call.Details.createFromParcelableCall(parcel))
        // Details and state are both set on the shadow before onCallAdded, so the service sees
        // them as soon as it is told of the call.
        shadowOf(call).setState(state)
        service.onCallAdded(call)
        return call
    }
}
