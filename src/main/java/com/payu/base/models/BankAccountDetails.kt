package com.payu.base.models

/** An IFSC code's bank and branch, as the gateway knows them. */
class IfscDetails(val ifsc: String, val bank: String, val branch: String?)

/**
 * The shopper's bank account an e-NACH mandate debits; [accountType] as shown ("Savings",
 * "Current"), [authType] the mandate's verification ("NET_BANKING" or "DEBIT_CARD").
 */
class BankAccountDetails(
    val holderName: String,
    val accountNumber: String,
    val ifsc: String,
    val accountType: String,
    val authType: String?
)
