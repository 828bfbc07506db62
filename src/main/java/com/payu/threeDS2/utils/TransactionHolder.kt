package com.payu.threeDS2.utils

import com.wibmo.threeds2.sdk.Transaction

/**
 * The 3DS SDK transaction of the payment in progress, from device details to the challenge.
 */
object TransactionHolder {
    /**
     * One slot, so only one payment's transaction is held at a time. extractDeviceDetails sets it,
     * startChallenge reads it, and clean closes and clears it.
     */
    var transaction: Transaction? = null
}
