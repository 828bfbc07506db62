/*
 * Shares the API layer and the auth-only flag, which starts at "1".
 */
package com.payu.threeDS2.network

class PaymentFlow(
    val apiLayer: ApiLayer

) {
    var authOnlyFlag:String = "1"

}
