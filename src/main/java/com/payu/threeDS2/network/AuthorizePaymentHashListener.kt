/*
 * Turns a generated hash into an authorize transaction request. It reads the AuthorizePaymentHash
 * entry and builds post data from it and the payment params. It then POSTs that data to the
 * production or test endpoint chosen by the validator's config and hands the reply to
 * AuthorizePaymentResultListener.
 */
package com.payu.threeDS2.network

import com.payu.paymentparamhelper.HashCommand
import com.payu.paymentparamhelper.PaymentParams
import com.payu.threeDS2.utils.HashGenerator
import com.payu.threedsbase.interfaces.listeners.PayU3DS2Callback
import com.payu.threedsbase.interfaces.listeners.PayUHashGeneratedListener
import io.ktor.http.HttpMethod

class AuthorizePaymentHashListener(
    private val callback: PayU3DS2Callback,
    private val validator: PaymentParamsValidator,
    private val requestData: Any
) : PayUHashGeneratedListener {

    override fun onHashGenerated(map: HashMap<String, String>) {
        val hashFromAuthPayload = map[HashCommand.AuthorizePaymentHash.hashName]

        // A missing or empty hash stops the flow here with error 105, before the params are cast
        // or any request is built.
        if (hashFromAuthPayload.isNullOrEmpty()) {
            callback.onError(105, "Hash cannot be null")
            return
        }

        // requestData must be a PaymentParams; otherwise the cast throws ClassCastException.
        val authPostData = (requestData as PaymentParams).run {
            HashGenerator.generatePostData(
                HashCommand.AuthorizePaymentHash.hashName,
                hashFromAuthPayload,
                this
            )
        }

        validator.run {
            val url =
                if (apiLayer.config.isProduction) {
                    "https://secure.payu.in/AuthorizeTransaction.php"
                } else {
                    "https://test.payu.in/AuthorizeTransaction.php"
                }

            val apiRequest = ApiRequest().apply {
                this.url = url
                // The generated post data's string form is sent as the POST body.
                this.body = authPostData.toString()
            }

            // The validator is passed on so that the result listener can reach its apiLayer
            // activity for logging.
            NetworkClient().execute(
                HttpMethod.Post,
                apiRequest,
                AuthorizePaymentResultListener(this, callback)
            )
        }
    }

}
