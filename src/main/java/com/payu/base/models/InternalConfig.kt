package com.payu.base.models

/** Checkout state shared by the screens: the offer chosen, and the EMI offer and interest. */
object InternalConfig {
    /**
     * Process-wide state: whatever one checkout sets here is still read by the next until it is
     * reassigned.
     */
    @JvmField
    var offerInfo: OfferInfo? = null
    var emiOfferInfo: OfferInfo? = null
    var interestCharged: Double? = null

    fun getOfferInfo(): OfferInfo? = offerInfo
}
