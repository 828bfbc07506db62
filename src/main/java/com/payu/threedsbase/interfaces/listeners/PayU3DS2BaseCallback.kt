package com.payu.threedsbase.interfaces.listeners

/**
 * Receives the outcome of a 3DS2 call.
 */
interface PayU3DS2BaseCallback {
    fun onSuccess(response: Any)
    /**
     * The fallback's missing-field error arrives here with code 5001.
     */
    fun onError(errorCode: Int, errorMessage: String)
}
