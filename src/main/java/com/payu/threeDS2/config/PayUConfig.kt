package com.payu.threeDS2.config

/**
 * State the 3DS2 calls share, filled by ApiLayer from the merchant's config and by the payment
 * result (referenceId).
 */
object PayUConfig {
    var merchantKey: String? = null
    var isAuthOnlyEnabled: Boolean = false
    /**
     * authenticatePayment reads this with !!, so a payment result must have set it first.
     */
    var referenceId: String? = null
}
