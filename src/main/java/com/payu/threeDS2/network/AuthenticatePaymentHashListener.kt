/*
 * Turns a generated hash into an authentication data request. It takes the AuthenticatePaymentHash
 * entry from the map and sends a GET with the merchant key, the hash and the context's timestamp.
 * The response goes to AuthenticatePaymentResultListener, which gets the same context and
 * callback.
 */
package com.payu.threeDS2.network

import com.payu.paymentparamhelper.HashCommand
import com.payu.threeDS2.config.PayUConfig
import com.payu.threedsbase.interfaces.listeners.PayU3DS2Callback
import com.payu.threedsbase.interfaces.listeners.PayUHashGeneratedListener
import io.ktor.http.HttpMethod

class AuthenticatePaymentHashListener(
    private val callback: PayU3DS2Callback,
    private val requestContext: RequestContext,
    private val requestData: Any
) : PayUHashGeneratedListener {

    override fun onHashGenerated(map: HashMap<String, String>) {
        val hashForAuthData = map[HashCommand.AuthenticatePaymentHash.hashName]

        // A missing or empty hash ends the flow with error 105, and no request is sent.
        if (hashForAuthData.isNullOrEmpty()) {
            callback.onError(105, "Hash cannot be null")
            return
        }

        requestData.let {
            with(requestContext) {
                val url =
                    if (apiLayer.config.isProduction) "https://secure.payu.in/decoupled/AuthData" else "https://test.payu.in/decoupled/AuthData"
                val apiRequest = ApiRequest().apply {
                    this.url = url
                    this.params = hashMapOf<String, String>().apply {
                        // PayUConfig.merchantKey must already be set, or this throws NPE.
                        put("key", PayUConfig.merchantKey!!)
                        put("hash", hashForAuthData)
                        // The timestamp was fixed when requestContext was built, not when this
                        // request is sent.
                        put("Date", timestamp)
                    }
                    this.extras = hashMapOf<String, Any>().apply {
                        // requestData must be a String; it travels as referenceId in the extras,
                        // not in the query params.
                        put("referenceId", it as String)
                    }
                }
                NetworkClient().execute(
                    HttpMethod.Get, apiRequest,
                    AuthenticatePaymentResultListener(this, callback)
                )
            }
        }
    }

}
