/*
 * Receives the gateway's payment options once they are fetched.
 */
package com.payu.base.listeners

import com.payu.base.models.CheckoutOptions

interface OnFetchPaymentOptionsListener {
    fun onPaymentOptionsFetched(checkoutOptions: CheckoutOptions)
}
