package com.payu.india.Model.QuickPay

/**
 * A card or VPA the gateway keeps for a user credential. [pgTitle] is "BankName - last digits" for
 * a card; [pgDetails] is the card token or the VPA; [paymentType] is "cc", "dc" or "upi".
 */
class QuickPaySavedOption(
    val pgTitle: String?,
    val isPgUP: Boolean,
    val paymentType: String,
    val ibiboCode: String?,
    val pgDetails: String?,
    val isTokenTxn: Boolean,
    val userCredential: String?
)
