/*
 * Logs the authorize call's duration as an analytics event, then forwards the result to the
 * callback. Success responses are passed on unparsed. Errors keep their code and message, and the
 * logged text is prefixed with Error.
 */
package com.payu.threeDS2.network

import com.payu.threeDS2.interfaces.listeners.ApiResultListener
import com.payu.threeDS2.utils.PayUAnalyticsLogger
import com.payu.threedsbase.interfaces.listeners.PayU3DS2Callback

class AuthorizePaymentResultListener(
    private val validator: PaymentParamsValidator,
    private val callback: PayU3DS2Callback
) : ApiResultListener {

    override fun onSuccess(response: Any, duration: Long) {
        PayUAnalyticsLogger.logEventWithDuration(
            validator.apiLayer.activity!!,
            "Authorize Payment API",
            "",
            duration
        )

        // No status check is made here, so any response the client reports as a success reaches
        // onSuccess.
        callback.onSuccess(response)
    }

    override fun onError(errorCode: Int, errorMessage: String, duration: Long) {
        PayUAnalyticsLogger.logEventWithDuration(
            validator.apiLayer.activity!!,
            "Authorize Payment API",
            "Error $errorMessage",
            duration
        )

        callback.onError(errorCode, errorMessage)
    }

}
