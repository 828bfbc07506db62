package com.payu.otpparser

import android.content.Intent

/**
 * The app's callback for an OTP reader.
 */
interface OtpCallback {
    /**
     * Receives only the matched 4 to 8 digits, not the whole message.
     */
    fun onOtpReceived(otp: String)

    /** The SMS user-consent screen, for the app to launch with startActivityForResult. */
    fun onUserConsentRequired(intent: Intent?)

    fun onTimeout()
}
