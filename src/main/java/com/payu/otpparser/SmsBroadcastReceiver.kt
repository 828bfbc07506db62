/*
 * Routes two kinds of SMS broadcasts to one listener. An SMS_RETRIEVED_ACTION broadcast carries a
 * status: on success the consent intent is forwarded, on timeout onTimeout is called, and other
 * codes are dropped. Any other action is read as a raw SMS delivery, whose PDUs are decoded and
 * joined into one message body.
 */
package com.payu.otpparser

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.SmsMessage
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

class SmsBroadcastReceiver(private var smsBroadcastReceiverListener: SmsBroadcastReceiverListener) :
    BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action == SmsRetriever.SMS_RETRIEVED_ACTION) {
            val extras = intent.extras
            val smsRetrieverStatus = extras?.get(SmsRetriever.EXTRA_STATUS) as Status
            OtpLogger.logVerbose("smsRetrieverStatus -" + smsRetrieverStatus.statusCode)
            when (smsRetrieverStatus.statusCode) {
                CommonStatusCodes.SUCCESS -> {
                    val consentIntent =
                        extras.getParcelable<Intent>(SmsRetriever.EXTRA_CONSENT_INTENT)
                    // The consent intent is passed to the listener exactly as read, including null
                    // when the extra is absent.
                    smsBroadcastReceiverListener.onConsentIntent(consentIntent)
                }

                CommonStatusCodes.TIMEOUT -> {
                    // Handle the case when the app fails to capture an SMS which matches the regular expression
                    smsBroadcastReceiverListener.onTimeout()
                }
            }

        } else {
            // Every intent that is not a retriever broadcast is expected to carry a pdus array; a
            // long SMS can arrive split over several PDUs, which are decoded in order.
            val pdusObj = intent?.extras?.get("pdus") as Array<Any>
            val messages = arrayOfNulls<SmsMessage>(pdusObj.size)

            val sb = StringBuilder()

            for (i in messages.indices) {
                val format = intent.extras?.getString("format")
                messages[i] = SmsMessage.createFromPdu(pdusObj[i] as ByteArray, format)
                // Bodies are appended with no separator, so the parts "Your code is 12" and "3456"
                // yield "Your code is 123456".
                sb.append(messages[i]?.messageBody)
            }
            smsBroadcastReceiverListener.onSmsReceived(sb.toString())
        }
    }

    interface SmsBroadcastReceiverListener {
        fun onTimeout()
        fun onConsentIntent(intent: Intent?)
        fun onSmsReceived(message: String)
    }

}
