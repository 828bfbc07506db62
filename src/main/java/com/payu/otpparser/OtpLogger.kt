/*
 * Writes verbose log lines under one tag, only when that tag's verbose level is enabled.
 */
package com.payu.otpparser

import android.util.Log

object OtpLogger {
    /**
     * This is read once, when the object is first loaded, so a later change to the log level has
     * no effect until the process restarts.
     */
    private val verboseLoggable = Log.isLoggable(TAG, Log.VERBOSE)

    fun logVerbose(message: String) {
        if (verboseLoggable) {
            Log.v(TAG, message)
        }
    }

    private const val TAG = "PAYU-OTP"
}
