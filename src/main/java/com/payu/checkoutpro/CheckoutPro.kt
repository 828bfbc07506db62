package com.payu.checkoutpro

import android.content.Context
import com.payu.base.listeners.CheckoutProListener
import com.payu.base.listeners.OnFetchPaymentOptionsListener
import com.payu.base.models.BaseApiLayer
import com.payu.base.models.CheckoutOptions
import com.payu.base.models.CheckoutProConfig
import com.payu.base.models.PayUPaymentParams
import com.payu.ui.SdkUiInitializer

/** The merchant's way into the checkout. */
object CheckoutPro {

    /**
     * Opens the checkout for [payUPaymentParams]: builds the engine and fetches the payment options,
     * with the saved cards and VPAs of the params' user credential. [listener] signs every hash and
     * gets the payment result and the errors. Once fetched, the options open the checkout's screens.
     */
    @JvmStatic
    fun open(
        context: Context,
        payUPaymentParams: PayUPaymentParams,
        config: CheckoutProConfig,
        listener: CheckoutProListener
    ): BaseApiLayer = CheckoutProApiLayer(context.applicationContext, payUPaymentParams, config, listener)
        .also {
            // Set before the fetch, so the screens that openCheckout starts find this engine.
            SdkUiInitializer.apiLayer = it
            // If the fetch fails, the merchant's onError hears of it and no screen opens.
            it.fetchPaymentOptions(object : OnFetchPaymentOptionsListener {
                // Opens with the caller's context, not the application context the engine keeps.
                override fun onPaymentOptionsFetched(checkoutOptions: CheckoutOptions) = SdkUiInitializer.openCheckout(context)
            })
        }
}
