package com.payu.base.models

/**
 * The merchant's payment: key, order and shopper details. [additionalParams] carries the udf1..udf5
 * values and the var1 of the commands that need one; the engine adds its own keys to a copy.
 */
data class PayUPaymentParams(
    var key: String? = null,
    var amount: String? = null,
    var productInfo: String? = null,
    var firstName: String? = null,
    var email: String? = null,
    var phone: String? = null,
    var transactionId: String? = null,
    var userCredential: String? = null,
    var additionalParams: HashMap<String, Any?>? = null,
    var splitPaymentDetails: String? = null,
    var payUSIParams: PayUSIParams? = null,
    /** Production calls go to the live hosts; otherwise to the test hosts. */
    var isProduction: Boolean = false
)

/** Standing-instruction (recurring payment) details of a payment. */
class PayUSIParams(
    var billingAmount: String? = null,
    var billingCurrency: String? = null,
    var billingCycle: String? = null,
    var billingInterval: Int? = null,
    var paymentStartDate: String? = null,
    var paymentEndDate: String? = null,
    var remarks: String? = null,
    var billingLimit: PayUBillingLimit? = null,
    var billingRule: PayUBillingRule? = null,
    var isFreeTrial: Boolean = false
)

/** When a recurring debit may happen relative to its date. */
enum class PayUBillingLimit { ON, BEFORE, AFTER }

/** Whether a recurring debit is at most, or exactly, the billing amount. */
enum class PayUBillingRule { MAX, EXACT }
