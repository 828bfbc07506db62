package com.payu.paymentparamhelper

/**
 * Builds the map the merchant signs: "hashName" and "hashString". The gateway checks the SHA-512
 * of hashString followed by the merchant's salt.
 */
class HashStringHelper {

    /**
     * key|command|var1|, e.g. "k|getBinInfo|1|". BinInfoHash posts var1 "1"; the authorize hash
     * takes the txnid, the authenticate hash the reference id.
     */
    fun getHashString(key: String, command: HashCommand, var1: String? = "1"): HashMap<String, String> =
        hashParams(command, "$key|${command.hashName}|$var1|")

    /**
     * The payment hash: key|txnid|amount|productinfo|firstname|email|udf1..udf5||||||, with the
     * udfs empty.
     */
    fun getHashString(params: PaymentParams): HashMap<String, String> =
        hashParams(
            HashCommand.PaymentHash,
            "${params.key}|${params.txnId}|${params.amount}|${params.productInfo}|${params.firstName}|${params.email}|||||||||||"
        )

    /**
     * Both builders share this so the keys are always "hashName" and "hashString". Kotlin writes a
     * null value as the text "null", so a null var1 gives "k|getBinInfo|null|".
     */
    private fun hashParams(command: HashCommand, hashString: String) =
        hashMapOf("hashName" to command.hashName, "hashString" to hashString)
}
