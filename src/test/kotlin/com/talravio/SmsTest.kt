/*
 * Checks both directions of the SMS path. Sending goes through the guarded sendSms against a fake
 * ISms binder, and the test reads what Robolectric's SmsManager shadow recorded. Receiving builds
 * a raw SMS-DELIVER PDU, broadcasts it as SMS_RECEIVED and compares the notification titles that
 * matching macros post.
 */
package com.talravio

import android.Manifest
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.provider.Telephony
import android.telephony.SmsManager
import com.android.internal.telephony.GsmAlphabet
import com.android.internal.telephony.ISms
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

class SmsTest : AppTest() {
    /** An SMS-DELIVER PDU as the radio hands it over. */
    private fun deliverPdu(from: String, body: String): ByteArray {
        // Non-digit characters such as a leading plus are dropped before encoding.
        val digits = from.filter(Char::isDigit)
        // Packs two digits per byte with the first digit in the low nibble, padding an odd count
        // with F. For example, "0821234567" gives 0x80, 0x12, 0x32, 0x54, 0x76, and "123" gives
        // 0x21, 0xF3.
        val bcd = (digits + "F".repeat(digits.length % 2)).chunked(2)
            .map { ((it[1].digitToInt(16) shl 4) or it[0].digitToInt(16)).toByte() }
        val timestamp = byteArrayOf(0x62, 0x21, 0x61, 0x21, 0x43, 0, 0)
        // The leading bytes are an empty SMSC address, the first octet, the address length counted
        // in digits rather than bytes, and the address type. The two zeros after the address are
        // protocol id and data coding scheme, and scheme zero selects GSM 7-bit for the packed
        // body.
        return byteArrayOf(0, 0x04, digits.length.toByte(), 0x81.toByte()) + bcd + byteArrayOf(0, 0) +
            timestamp + GsmAlphabet.stringToGsm7BitPacked(body)
    }

    @Test
    fun `G7 an SMS is handed to SmsManager, and a blank one is refused`() {
        // The device's SMS service, which SmsManager asks for the subscription and format to send with.
        val sms = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ISms::class.java)) { _, method, _ ->
            when (method.returnType) {
                Int::class.javaPrimitiveType -> 1
                Boolean::class.javaPrimitiveType -> false
                IBinder::class.java -> Binder()
                else -> null
            }
        } as ISms
        // Registered under the service name SmsManager looks up, so its binder calls reach the
        // proxy.
        ShadowServiceManager.addBinderService("isms", ISms::class.java, sms)
        grant(Manifest.permission.SEND_SMS)
        // A whitespace-only body is refused with false before anything is sent.
        assertEquals(false, guard("sendSms", "0821234567", " "))
        assertEquals(true, guard("sendSms", "0821234567", "hello"))
        val sent = shadowOf(app.getSystemService(SmsManager::class.java)).lastSentTextMessageParams
        assertEquals("0821234567", sent.destinationAddress)
        assertEquals("hello", sent.text)
    }

    @Test
    fun `E6 a received SMS runs the macros whose keyword and senders match`() {
        // "CODE" must match "your code 123", so this expects keyword matching to ignore case.
        macro("keyword", """{"name":"keyword","triggers":[{"type":"communication.sms.received",
            "configuration":{"keyword":"CODE"}}],
            "actions":[{"type":"device.notify","configuration":{"title":"From {{sender}}: {{message}}"}}]}""")
        // Its sender list excludes 0821234567, so this macro must not notify.
        macro("others", """{"name":"others","triggers":[{"type":"communication.sms.received",
            "configuration":{"senders":["0999999999"]}}],
            "actions":[{"type":"device.notify","configuration":{"title":"other"}}]}""")
        val sms = Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", arrayOf<Any>(deliverPdu("0821234567", "your code 123")))
            .putExtra("format", "3gpp")
        app.sendBroadcast(sms)
        // Idling the main looper delivers the broadcast, and the macro then runs on app threads,
        // which must finish before the notifications are read.
        idle()
        awaitAppThreads()
        assertEquals(listOf("From 0821234567: your code 123"), notificationTitles())
    }
}
