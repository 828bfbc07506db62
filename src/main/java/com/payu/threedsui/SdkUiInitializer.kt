package com.payu.threedsui

import android.app.Activity
import android.content.Intent
import com.payu.paymentparamhelper.PaymentParams
import com.payu.threeDS2.network.ApiLayer
import com.payu.threedsbase.data.PayU3DS2Config

/**
 * The merchant's entry to the 3DS2 screens. It holds the flow's ApiLayer and the merchant's
 * callback, which the screen and its view model read.
 */
object SdkUiInitializer {
    /**
     * Each startPayment overwrites these, and the screen reads apiLayer with !!.
     */
    var apiLayer: ApiLayer? = null
    var callback: ThreeDS2UiCallback? = null

    /**
     * Pays [paymentParams] by card (cardNumber, expiry and cvv set) through the 3DS2 screen, opened
     * over [activity]. The outcome goes to [callback].
     */
    fun startPayment(activity: Activity, config: PayU3DS2Config, paymentParams: PaymentParams, callback: ThreeDS2UiCallback) {
        // Set before the screen starts, since its onCreate reads paymentParams from here.
        apiLayer = ApiLayer(activity, config).apply { this.paymentParams = paymentParams }
        this.callback = callback
        activity.startActivity(Intent(activity, ThreeDS2PaymentActivity::class.java))
    }
}
