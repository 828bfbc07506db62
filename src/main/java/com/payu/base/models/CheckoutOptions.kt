package com.payu.base.models

/**
 * What the gateway offers this payment: the user's saved cards and VPAs, one [PaymentMode] per
 * payment type, the top net-banking banks and the offers.
 */
class CheckoutOptions(
    val savedOptions: ArrayList<PaymentOption>,
    val paymentModes: ArrayList<PaymentMode>,
    val topBanks: ArrayList<PaymentOption>,
    val offers: ArrayList<OfferInfo>
)

/**
 * In EMI modes, optionList nests the banks, and each bank's optionList nests its tenures.
 */
class PaymentMode(val type: PaymentType, val options: ArrayList<PaymentOption>)

/** The title bar of a payment screen: its title and the amount it shows. */
class PayUToolbar(var title: String? = null, var amount: String? = null)
