/*
 * Handles the authentication data response by logging an analytics event with the call duration
 * and then reporting to the callback. The status field in the response body decides between
 * success and failure. Transport errors are logged and forwarded with their code and message
 * unchanged.
 */
package com.payu.threeDS2.network

import com.payu.threeDS2.interfaces.listeners.ApiResultListener
import com.payu.threeDS2.utils.PayUAnalyticsLogger
import com.payu.threedsbase.interfaces.listeners.PayU3DS2Callback
import org.json.JSONObject

class AuthenticatePaymentResultListener(
    private val requestContext: RequestContext,
    private val callback: PayU3DS2Callback
) : ApiResultListener {

    override fun onSuccess(response: Any, duration: Long) {
        // The response must be a JSON string; a body without a status field makes getString throw
        // JSONException.
        val resp = JSONObject(response as String)

        when (resp.getString("status")) {
            "FAILURE" -> {
                PayUAnalyticsLogger.logEventWithDuration(
                    requestContext.apiLayer.activity!!,
                    "Authenticate Payment API",
                    resp.getString("errorMessage"),
                    duration
                )
                // Only the exact status FAILURE maps to error code 1. Any other value, such as
                // SUCCESS, goes to onSuccess with the raw response string.
                callback.onError(
                    1,
                    resp.getString("errorMessage")
                )
            }
            else -> {
                PayUAnalyticsLogger.logEventWithDuration(
                    requestContext.apiLayer.activity!!,
                    "Authenticate Payment API",
                    "",
                    duration
                )

                callback.onSuccess(response)
            }
        }
    }

    override fun onError(errorCode: Int, errorMessage: String, duration: Long) {
        PayUAnalyticsLogger.logEventWithDuration(
            requestContext.apiLayer.activity!!,
            "Authenticate Payment API",
            "Error $errorMessage",
            duration
        )

        callback.onError(errorCode, errorMessage)
    }

}
