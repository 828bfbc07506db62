package com.payu.threedsbase.enums

/**
 * The 3DS transaction status of the payment result: "Y" authenticated without a challenge, "C"
 * a challenge is required.
 */
enum class TransactionFlowType(val value: String) {
    /**
     * value holds the one-letter status as sent.
     */
    Frictionless("Y"),
    Challenge("C")
}
