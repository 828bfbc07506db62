/*
 * Once the host has produced the payment hash, sends the payment request and turns the reply into
 * a PArsResponse or an error. onHashGenerated writes the hash into the PaymentParams, builds the
 * post string with PaymentPostParams, sets the auth-only flag on the shared PaymentFlow and posts
 * through NetworkClient. PaymentResponseListener looks for result.postToBank in the reply. If it
 * is present, the listener stores the reference id and reports success; otherwise it picks an
 * error message from error, then metaData, then a fallback. Each error is logged with the elapsed
 * time under the payment API event name.
 */
package com.payu.threeDS2.network

import com.payu.paymentparamhelper.HashCommand
import com.payu.paymentparamhelper.PaymentParams
import com.payu.paymentparamhelper.PaymentPostParams
import com.payu.threeDS2.config.PayUConfig
import com.payu.threeDS2.interfaces.listeners.ApiResultListener
import com.payu.threeDS2.utils.PayUAnalyticsLogger
import com.payu.threedsbase.data.apiResponse.PArsResponse
import com.payu.threedsbase.interfaces.listeners.PayU3DS2Callback
import com.payu.threedsbase.interfaces.listeners.PayUHashGeneratedListener
import io.ktor.http.HttpMethod
import org.json.JSONObject

/**
 * request must be a PaymentParams. It is cast only after the hash check, and the hash is written
 * into that same object.
 */
class PaymentHashListener(
    private val callback: PayU3DS2Callback,
    private val paymentFlow: PaymentFlow,
    private val request: Any
) : PayUHashGeneratedListener {

    override fun onHashGenerated(map: HashMap<String, String>) {
        val paymentHashValue = map.get(HashCommand.PaymentHash.hashName)
        // A missing or empty PaymentHash entry ends with code 105 before request is cast or
        // changed.
        if (paymentHashValue.isNullOrEmpty()) {
            callback.onError(
                105, "Hash cannot be null"
            )
            return
        }
        val paymentParams = request as PaymentParams

        paymentParams.hash = paymentHashValue
        // PaymentPostParams returns the form string in result. With status ERROR, it instead
        // returns a code, with the message in result.
        val paymentPostParams = PaymentPostParams(
            paymentParams,
            "CC"
        ).paymentPostParams

        if (paymentPostParams.status.equals("ERROR", ignoreCase = true)) {
            callback.onError(paymentPostParams.code, paymentPostParams.result)
            return
        }

        val paymentRequest = ApiRequest().apply {
            url = if (paymentFlow.apiLayer.config.isProduction) {
                "https://secure.payu.in/_payment"
            } else {
                "https://test.payu.in/_payment"
            }
            // The flag is written on the shared PaymentFlow on every payment: "2" with auth-only,
            // "1" without.
            if(PayUConfig.isAuthOnlyEnabled) {
                paymentFlow.authOnlyFlag = "2"
            } else {
                paymentFlow.authOnlyFlag = "1"
            }
            // The body is the post string followed by fixed flow fields. authOnlyFlag is read
            // after being set above, so at send time it always matches isAuthOnlyEnabled.
            body = buildString {
                append(paymentPostParams.result)
                append("&txn_s2s_flow=4")
                append("&auth_only=${paymentFlow.authOnlyFlag}")
                append("&termUrl=https://acssimuat.payubiz.in/termUrl/DecoupledResponse")
            }
        }
        NetworkClient().execute(
            HttpMethod.Post,
            paymentRequest,
            PaymentResponseListener(paymentFlow, callback)
        )
    }

    /**
     * timestamp here is the elapsed time in milliseconds from NetworkClient, used for the duration
     * logs.
     */
    class PaymentResponseListener(
        private val paymentFlow: PaymentFlow,
        private val callback: PayU3DS2Callback
    ) : ApiResultListener {


        override fun onSuccess(response: Any, timestamp: Long) {

            val result = JSONObject(response.toString())

            // optJSONObject returns null instead of throwing, so a reply without result or
            // postToBank falls to the error branch.
            val optBankParams = result.optJSONObject("result")?.optJSONObject("postToBank")

            if (optBankParams != null) {
                // The reference id is written globally before callback.onSuccess runs; if it is
                // absent, the stored value is empty.
                PayUConfig.referenceId = optBankParams.optString("referenceId")

                // Every field uses optString, so absent fields come back empty instead of failing
                // the parse.
                val pArsResponse = PArsResponse().apply {
                    cavv = optBankParams.optString("cavv")
                    eci = optBankParams.optString("eci")
                    threeDSTransID = optBankParams.optString("threeDSTransID")
                    threeDSTransStatus = optBankParams.optString("threeDSTransStatus")
                    threeDSVersion = optBankParams.optString("threeDSVersion")
                    threeDSTransStatusReason = optBankParams.optString("threeDSTransStatusReason")
                    threeDSServerTransID = optBankParams.optString("threeDSServerTransID")
                    acsSignedContent = optBankParams.optString("acsSignedContent")
                    acsReferenceNumber = optBankParams.optString("acsReferenceNumber")
                    acsTransID = optBankParams.optString("acsTransID")
                }

                callback.onSuccess(pArsResponse)
            } else {
                // The "Please check hash" event is logged only for "EX087", which maps to code
                // 108; any other "error" logs and reports its own message.
                val errorString = JSONObject(response.toString()).optString("error")
                if (!errorString.isNullOrEmpty()) {
                    if (errorString == "EX087") {
                        PayUAnalyticsLogger.logEventWithDuration(
                            paymentFlow.apiLayer.activity!!,
                            "_Payment API",
                            "Error Please check hash",
                            timestamp
                        )
                        callback.onError(
                            108, "Please check hash"
                        )
                    } else {
                        PayUAnalyticsLogger.logEventWithDuration(
                            paymentFlow.apiLayer.activity!!,
                            "_Payment API",
                            "Error " + JSONObject(response.toString()).optString("message"),
                            timestamp
                        )
                        callback.onError(
                            1,
                            JSONObject(response.toString()).optString("message")
                        )
                    }
                } else {
                    // Without an error field, metaData.message is reported with code 1. If
                    // metaData is also missing, the generic message is used.
                    val metaData = JSONObject(response.toString()).optJSONObject("metaData")
                    if (metaData != null) {
                        PayUAnalyticsLogger.logEventWithDuration(
                            paymentFlow.apiLayer.activity!!,
                            "_Payment API",
                            "Error " + JSONObject(response.toString()).optJSONObject("metaData")
                                .optString("message"),
                            timestamp
                        )
                        callback.onError(
                            1,
                            JSONObject(response.toString()).optJSONObject("metaData")
                                .optString("message")
                        )
                    } else {
                        PayUAnalyticsLogger.logEventWithDuration(
                            paymentFlow.apiLayer.activity!!,
                            "_Payment API",
                            "Error Something went wrong, please try again",
                            timestamp
                        )
                        callback.onError(
                            1, "Something went wrong, please try again"
                        )
                    }
                }
            }
        }

        /**
         * Network and HTTP failures are logged and forwarded with the code NetworkClient chose.
         */
        override fun onError(code: Int, errorResponse: String, timestamp: Long) {
            PayUAnalyticsLogger.logEventWithDuration(
                paymentFlow.apiLayer.activity!!,
                "_Payment API",
                "Error $errorResponse",
                timestamp
            )
            callback.onError(code, errorResponse)
        }
    }
}
