package com.payu.threeDS2.config

/**
 * The merchant key and the transaction id that every analytics event carries.
 */
object SdkConfig {
    /**
     * initiatePayment sets it from the payment's txnId. It stays null until then.
     */
    var transactionId: String? = null
    var merchantKey: String? = null
}
