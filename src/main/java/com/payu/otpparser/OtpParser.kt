/*
 * Keeps at most one SMS receiver registered and passes its timeouts, consent intents and messages
 * to the callback in OtpCallbackHolder. Messages go through onMessage, which extracts the OTP.
 * startListening replaces any earlier receiver; stopListening unregisters it.
 */
package com.payu.otpparser

import android.content.Context
import android.content.IntentFilter
import android.os.Build
import com.google.android.gms.auth.api.phone.SmsRetriever

/**
 * Starts and stops reading OTPs from SMS for [OtpCallbackHolder.callback]: raw SMS delivery when
 * the app requests RECEIVE_SMS, else the SMS user-consent API.
 */
object OtpParser {
    private const val SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED"
    /**
     * Four to eight digits with no digit or dot before and no digit or dot-digit after: "Rs
     * 1250.00 OTP 483920" yields "483920", since "1250" is followed by ".0"; a ten-digit number
     * never matches.
     */
    private val OTP_PATTERN = Regex("(?<![\\d.])\\d{4,8}(?!\\.?\\d)")
    private var receiver: SmsBroadcastReceiver? = null

    fun startListening(context: Context, callback: OtpCallback) {
        // Unregistering first keeps a second call from leaving two receivers.
        stopListening(context)
        OtpCallbackHolder.callback = callback
        val listener = object : SmsBroadcastReceiver.SmsBroadcastReceiverListener {
            override fun onTimeout() {
                OtpCallbackHolder.callback?.onTimeout()
            }

            override fun onConsentIntent(intent: android.content.Intent?) {
                OtpCallbackHolder.callback?.onUserConsentRequired(intent)
            }

            override fun onSmsReceived(message: String) {
                onMessage(message)
            }
        }
        val rawSms = OtpPreferences.hasReceiveSmsPermission(context)
        OtpLogger.logVerbose("startListening rawSms - $rawSms")
        val filter = IntentFilter(if (rawSms) SMS_RECEIVED_ACTION else SmsRetriever.SMS_RETRIEVED_ACTION)
        if (!rawSms) SmsRetriever.getClient(context).startSmsUserConsent(null)
        receiver = SmsBroadcastReceiver(listener).also {
            val permission = if (rawSms) null else SmsRetriever.SEND_PERMISSION
            // From API 33 a receiver for other apps' broadcasts must be registered with an export
            // flag.
            if (Build.VERSION.SDK_INT >= 33)
                context.registerReceiver(it, filter, permission, null, Context.RECEIVER_EXPORTED)
            else context.registerReceiver(it, filter, permission, null)
        }
    }

    /** Hands on the OTP of a message, such as the one the consent screen returns. */
    fun onMessage(message: String?) {
        // A null message or one without a match is dropped; only the first match is passed on.
        val otp = message?.let { OTP_PATTERN.find(it)?.value } ?: return
        OtpCallbackHolder.callback?.onOtpReceived(otp)
    }

    fun stopListening(context: Context) {
        receiver?.let { context.unregisterReceiver(it) }
        receiver = null
    }
}
