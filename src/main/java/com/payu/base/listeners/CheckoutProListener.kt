package com.payu.base.listeners

/**
 * The merchant's callback. The library never holds the salt: every gateway call asks the merchant
 * to sign its hash string, and the payment result comes back here.
 */
interface CheckoutProListener {
    /**
     * [hashParams] holds "hashName" and "hashString", plus "postSalt" for split payments. The
     * merchant answers with { hashName: SHA-512 of hashString + salt (+ postSalt) }.
     */
    fun generateHash(hashParams: HashMap<String, String>, listener: HashGenerationListener)

    /**
     * The gateway's JSON answer as text, when its status is "success".
     */
    fun onPaymentSuccess(response: String)

    /**
     * The gateway's JSON answer as text, for any other status.
     */
    fun onPaymentFailure(response: String)

    /**
     * The engine uses code 105 for hash problems and 1 for gateway or network failures.
     */
    fun onError(code: Int, message: String)
}
