/*
 * Builds the post body for the bin-info and authorize-payment hash commands from PaymentParams and
 * the supplied hash, then hands it to HashEncoder.hashPostData. Any other command returns null
 * before any encoding.
 */
package com.payu.threeDS2.utils

import com.payu.paymentparamhelper.HashCommand
import com.payu.paymentparamhelper.PaymentParams

object HashGenerator {
    /**
     * Builds the encoded post body for a supported hash command. Any other command returns null.
     */
    fun generatePostData(
        command: String,
        hashString: String,
        param: PaymentParams
    ): String? {
        val postData: String = when (command) {
            HashCommand.BinInfoHash.hashName -> {
                val sb = StringBuilder()
                sb.append(HashEncoder.encodePair("key", param.key))

                sb.append(HashEncoder.encodePair("hash", hashString))
                sb.append(HashEncoder.encodePair("command", command))
                sb.append(HashEncoder.encodePair("var1", "1"))
                // cardBin is preferred, and a null or empty value falls back to cardToken. For
                // example, cardBin "" with a token present sends the token as var2.
                if (param.cardBin.isNullOrEmpty()) {
                    sb.append(HashEncoder.encodePair("var2", param.cardToken))
                } else {
                    sb.append(HashEncoder.encodePair("var2", param.cardBin))
                }
                sb.append(HashEncoder.encodePair("var7", "2.2.0"))
                // var5 is added only when SI parameters are present.
                if (param.siParams != null) {
                    sb.append(HashEncoder.encodePair("var5", "1"))
                }
                sb.toString()
            }
            HashCommand.AuthorizePaymentHash.hashName -> {
                // authentication_info is always sent as an empty JSON array literal.
                HashEncoder.encodePair("key", param.key) +
                        HashEncoder.encodePair("txnid", param.txnId) +
                        HashEncoder.encodePair("amount", param.amount) +
                        HashEncoder.encodePair("hash", hashString) +
                        HashEncoder.encodePair("authentication_info", "[]")
            }
            else -> {
                // This returns from the whole function, so hashPostData is not called.
                return null
            }
        }

        return HashEncoder.hashPostData(postData)
    }
}
