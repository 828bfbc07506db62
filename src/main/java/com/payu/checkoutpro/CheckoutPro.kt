package com.payu.checkoutpro

import android.content.Context
import com.payu.base.listeners.CheckoutProListener
import com.payu.base.models.BaseApiLayer
import com.payu.base.models.CheckoutProConfig
import com.payu.base.models.PayUPaymentParams

/** The merchant's way into the checkout. */
object CheckoutPro {

    /**
     * Opens the checkout for [payUPaymentParams]: builds the engine and fetches the payment options,
     * with the saved cards and VPAs of the params' user credential. [listener] signs every hash and
     * gets the payment result and the errors.
     */
    @JvmStatic
    fun open(
        context: Context,
        payUPaymentParams: PayUPaymentParams,
        config: CheckoutProConfig,
        listener: CheckoutProListener
    ): BaseApiLayer = CheckoutProApiLayer(context.applicationContext, payUPaymentParams, config, listener)
        .also { it.fetchPaymentOptions(null) }
}
