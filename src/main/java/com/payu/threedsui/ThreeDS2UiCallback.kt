package com.payu.threedsui

import com.payu.threedsbase.interfaces.listeners.PayUHashGeneratedListener

/**
 * The merchant's side of a payment on the 3DS2 screens. generateHash gets a map with "hashName"
 * and "hashString"; the merchant signs hashString with its salt and hands back {hashName: hash}.
 * Exactly one of the other calls ends the flow.
 */
interface ThreeDS2UiCallback {
    fun onPaymentSuccess(response: Any)
    fun onPaymentFailure(response: Any)
    /**
     * byUser is true when back was pressed on the screen or the dialog.
     */
    fun onPaymentCancel(byUser: Boolean)
    fun onError(errorCode: Int, errorMessage: String)
    fun generateHash(map: HashMap<String, String>, hashGenerationListener: PayUHashGeneratedListener)
}
