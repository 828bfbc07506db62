package com.payu.paymentparamhelper

/**
 * The hashes the gateway checks. hashName names the hash in the map the merchant signs and, for
 * BinInfoHash, is the command sent to postservice.php.
 */
enum class HashCommand(val hashName: String) {
    /**
     * Changing any hashName changes the map key or command the gateway checks.
     */
    BinInfoHash("getBinInfo"),
    PaymentHash("payment_hash"),
    AuthorizePaymentHash("authorize_payment_hash"),
    AuthenticatePaymentHash("authenticate_payment_hash")
}
