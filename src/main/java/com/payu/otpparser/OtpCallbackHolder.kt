package com.payu.otpparser

/**
 * Simple in-process container for the currently registered [OtpCallback].
 */
object OtpCallbackHolder {
    /**
     * Exposed to Java as a plain static field, with no getter or setter.
     */
    @JvmField
    var callback: OtpCallback? = null
}
