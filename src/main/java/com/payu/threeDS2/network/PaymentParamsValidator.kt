/*
 * Checks payment params before an authorize call and reports the result in one ErrorResponse. Each
 * failed check logs an analytics event and writes a code and message into that object.
 */
package com.payu.threeDS2.network

import com.payu.paymentparamhelper.PaymentParams
import com.payu.threeDS2.utils.PayUAnalyticsLogger
import com.payu.threedsbase.data.ErrorResponse

class PaymentParamsValidator(val apiLayer: ApiLayer) {

    /**
     * The checks run in the order amount, key, transaction id, and later ones overwrite earlier
     * ones: amount "abc" with an empty key returns 102, not 103. Key and transaction id are
     * checked with else-if, so a missing key hides a missing txnId. When every check passes, the
     * object comes back as constructed.
     */
    fun validate(paymentParams: PaymentParams): ErrorResponse {

        val errorResponse = ErrorResponse()

        try {
            if (!paymentParams.amount.isNullOrEmpty()) {
                paymentParams.amount.toDouble()
            }
        } catch (e: NumberFormatException) {
            PayUAnalyticsLogger.logEvent(
                apiLayer.activity!!,
                "Authorize Payment API",
                "Authorize Payment Validation Amount should be a Double value example 5.00"
            )
            errorResponse.apply {
                errorCode = 103
                errorMessage = "Amount should be a Double value example 5.00"
            }
        } catch (e: NullPointerException) {
            PayUAnalyticsLogger.logEvent(
                apiLayer.activity!!,
                "Authorize Payment API",
                "Authorize Payment Validation Amount should be a Double value example 5.00"
            )
            errorResponse.apply {
                errorCode = 103
                errorMessage = "Amount should be a Double value example 5.00"
            }
        }


        if (paymentParams.key.isNullOrEmpty()) {
            PayUAnalyticsLogger.logEvent(
                apiLayer.activity!!,
                "Authorize Payment API",
                "Authorize Payment Validation Merchant key cannot be null or empty"
            )
            errorResponse.apply {
                errorCode = 102
                errorMessage = "Merchant key cannot be null or empty"
            }
        } else if (paymentParams.txnId.isNullOrEmpty()) {
            PayUAnalyticsLogger.logEvent(
                apiLayer.activity!!,
                "Authorize Payment API",
                "Authorize Payment Validation Transaction id cannot be null or empty"
            )
            errorResponse.apply {
                errorCode = 104
                errorMessage = "Transaction id cannot be null or empty"
            }
        }

        return errorResponse

    }

}
