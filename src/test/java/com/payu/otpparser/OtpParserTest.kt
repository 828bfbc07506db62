/*
 * Drives OtpParser through its raw-SMS and SMS Retriever paths, checks what reaches an
 * OtpCallback, and reads back OtpPreferences' encrypted store. Each callback appends to events in
 * arrival order, so the tests assert on positions in that list. Broadcasts go through send, which
 * idles the main looper so receivers run before the asserts. tearDown stops listening so no
 * receiver outlives its test.
 */
package com.payu.otpparser

import android.content.Intent
import android.os.Looper.getMainLooper
import android.content.pm.PackageManager
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OtpParserTest {
    private val context = RuntimeEnvironment.getApplication()
    private val events = ArrayList<Any?>()
    private val callback = object : OtpCallback {
        override fun onOtpReceived(otp: String) { events.add(otp) }
        override fun onUserConsentRequired(intent: Intent?) { events.add(intent) }
        override fun onTimeout() { events.add("timeout") }
    }

    @After
    fun tearDown() = OtpParser.stopListening(context)

    /** A GSM SMS-DELIVER PDU carrying [text] in UCS-2. */
    private fun pdu(text: String): ByteArray {
        val body = text.toByteArray(Charsets.UTF_16BE)
        // A fixed header, then one length byte, then the UTF-16BE body. "Your OTP is 4" is 13
        // characters, so 26 bytes. Bodies over 255 bytes would wrap the length byte.
        return byteArrayOf(0, 4, 5, 0x81.toByte(), 0x21, 0x43, 0xF5.toByte(), 0, 8, 0x62, 0x21, 0x21, 0x41, 0, 0, 0,
            body.size.toByte()) + body
    }

    private fun send(intent: Intent) {
        context.sendBroadcast(intent)
        // Robolectric queues the broadcast on the main looper; without idle the receiver would not
        // have run before the asserts.
        shadowOf(getMainLooper()).idle()
    }

    @Test
    fun rawMultipartSmsReachesTheCallbackWithItsOtp() {
        OtpParser.startListening(context, callback)
        // The digits are split across two PDUs, so the single event 482913 shows the parts were
        // joined before the OTP was extracted.
        send(Intent("android.provider.Telephony.SMS_RECEIVED")
            .putExtra("pdus", arrayOf<Any>(pdu("Your OTP is 4"), pdu("82913. Do not share")))
            .putExtra("format", "3gpp"))
        assertEquals(listOf<Any?>("482913"), events)
    }

    @Test
    fun consentPathHandsOnTheIntentAndTheTimeout() {
        val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
        shadowOf(context.packageManager).installPackage(info.apply { requestedPermissions = arrayOf() })
        shadowOf(context).grantPermissions(SmsRetriever.SEND_PERMISSION)
        OtpParser.startListening(context, callback)
        val consent = Intent("consent")
        send(Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
            .putExtra(SmsRetriever.EXTRA_STATUS, Status(CommonStatusCodes.SUCCESS))
            .putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, consent))
        send(Intent(SmsRetriever.SMS_RETRIEVED_ACTION).putExtra(SmsRetriever.EXTRA_STATUS, Status(CommonStatusCodes.TIMEOUT)))
        // The consent intent reaches the callback as sent, and a TIMEOUT status becomes onTimeout.
        assertEquals("consent", (events[0] as Intent).action)
        assertEquals("timeout", events[1])
        // onMessage also takes text directly. The later message holds 1499.00 as well, yet only
        // the six digits 602913 are expected.
        OtpParser.onMessage("Use 731204 to log in")
        assertEquals("731204", events[2])
        OtpParser.onMessage("OTP for txn of INR 1499.00 at Shoes is 602913")
        assertEquals("602913", events[3])
    }

    @Test
    fun encryptedPreferencesReadBack() {
        // Must run before OtpPreferences touches the key store, which Robolectric does not
        // provide.
        InMemoryAndroidKeyStore.install()
        // A flag that was never written reads back as false.
        assertFalse(OtpPreferences.getBooleanPref(context, "consent_shown"))
        OtpPreferences.createEncryptedPrefs(context, OtpPreferences.PREF)!!.edit().putBoolean("consent_shown", true).commit()
        assertTrue(OtpPreferences.getBooleanPref(context, "consent_shown"))
    }
}
