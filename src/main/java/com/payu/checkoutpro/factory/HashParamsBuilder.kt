/*
 * Builds the unsigned string that a hash must be computed over for a named server command,
 * returned in a map with hashName and hashString. Split payment details are put under postSalt
 * instead. The layout is chosen by the exact hashName. Most commands follow key|command|var1|,
 * with var1 taken from the payment params or from a named entry in additionalParams. The two
 * payment-source cases build the full transaction string. An unknown name, or a case whose guard
 * fails, gives an empty map, so callers must check that the keys are present.
 */
package com.payu.checkoutpro.factory

import com.payu.base.models.PayUPaymentParams
import org.json.JSONObject

internal class HashParamsBuilder(val payUPaymentParams: PayUPaymentParams) {
    var hashSalt: String? = null
    fun generateHashParams(hashName: String): HashMap<String, String> {

        val hashString: String
        val hashParams = HashMap<String, String>()
        var udf1: String?
        var udf2: String?
        var udf3: String?
        var udf4: String?
        var udf5: String?

        when (hashName) {
            "payment_related_details_for_mobile_sdk", "delete_payment_instrument" -> {
                // A null or empty user credential becomes "default", so key "abc" gives
                // "abc|delete_payment_instrument|default|".
                val userCredential =
                    if (!payUPaymentParams.userCredential.isNullOrEmpty()) payUPaymentParams.userCredential
                    else
                        "default"

                hashParams["hashName"] = hashName
                hashParams["hashString"] = "${payUPaymentParams.key}|$hashName|$userCredential|"
            }

            "eligibleBinsForEMI", "vas_for_mobile_sdk" -> {
                hashParams["hashName"] = hashName
                // These commands always hash with the literal var1 "default" and ignore any user
                // credential.
                hashParams["hashString"] = "${payUPaymentParams.key}|$hashName|default|"
            }

            "get_sdk_configuration" -> {
                hashParams["hashName"] = hashName
                hashParams["hashString"] = "${payUPaymentParams.key}|$hashName|GET|"
            }

            "getEmiAmountAccordingToInterest" -> {
                val amount = payUPaymentParams.amount
                // Without an amount the map stays empty.
                if (amount != null) {
                    hashParams["hashName"] = hashName
                    hashParams["hashString"] =
                        "${payUPaymentParams.key}|$hashName|$amount|"
                }
            }

            "check_balance" -> {
                // This needs a non-empty additionalParams whose check_balance_var1 entry is a
                // String; that value becomes var1.
                if (!payUPaymentParams.additionalParams.isNullOrEmpty()) {
                    val postData = payUPaymentParams.additionalParams?.get("check_balance_var1") as String
                    hashParams["hashName"] = hashName
                    val stringBuilder = StringBuilder()
                    stringBuilder.append(payUPaymentParams.key)
                        .append("|")
                        .append(hashName)
                        .append("|")
                        .append(postData)
                        .append("|")
                    hashParams["hashString"] = stringBuilder.toString()
                }
            }

            "check_offer_details" -> {
                if (!payUPaymentParams.additionalParams.isNullOrEmpty()) {
                    val offerKey =
                        payUPaymentParams.additionalParams?.get("offerKeys") as String
                    hashParams["hashName"] = hashName
                    val stringBuilder = StringBuilder()
                    stringBuilder.append(payUPaymentParams.key)
                        .append("|")
                        .append(hashName)
                        .append("|")
                        .append(offerKey)
                        .append("|")
                    hashParams["hashString"] = stringBuilder.toString()
                }
            }

            "get_checkout_details" -> {
                if (!payUPaymentParams.additionalParams.isNullOrEmpty()) {
                    // Both entries are read with safe casts, so a missing or non-String value
                    // becomes null instead of throwing.
                    val eligibleValue =
                        payUPaymentParams.additionalParams?.get("check_eligibility_var1") as? String
                    val checkoutDetailsValue =
                        payUPaymentParams.additionalParams?.get("get_checkout_details_var1") as? String
                    // check_eligibility_var1 wins when both are set, because its branch returns at
                    // once. get_checkout_details_var1 is used only when the first value is null or
                    // empty. With neither value, the map stays empty.
                    if (!eligibleValue.isNullOrEmpty()) {
                        hashParams["hashName"] = hashName
                        val stringBuilder = StringBuilder()
                        stringBuilder.append(payUPaymentParams.key)
                            .append("|")
                            .append(hashName)
                            .append("|")
                            .append(eligibleValue)
                            .append("|")
                        hashParams["hashString"] = stringBuilder.toString()

                        return hashParams
                    } else if (!checkoutDetailsValue.isNullOrEmpty()) {
                        hashParams["hashName"] = hashName
                        val stringBuilder = StringBuilder()
                        stringBuilder.append(payUPaymentParams.key)
                            .append("|")
                            .append(hashName)
                            .append("|")
                            .append(checkoutDetailsValue)
                            .append("|")
                        hashParams["hashString"] = stringBuilder.toString()
                    }
                }
            }

            "verify_payment" -> {
                val transactionId = payUPaymentParams.transactionId
                if (transactionId != null) {
                    // For key "abc" and transactionId "T1", hashString is
                    // "abc|verify_payment|T1|".
                    hashParams["hashName"] = hashName
                    hashParams["hashString"] =
                        "${payUPaymentParams.key}|$hashName|$transactionId|"
                }
            }

            "check_isDomestic" -> {
                if (!payUPaymentParams.additionalParams.isNullOrEmpty()) {
                    val postData =
                        payUPaymentParams.additionalParams?.get("card_bin") as String
                    hashParams["hashName"] = hashName
                    val stringBuilder = StringBuilder()
                    stringBuilder.append(payUPaymentParams.key)
                        .append("|")
                        .append(hashName)
                        .append("|")
                        .append(postData)
                        .append("|")
                    hashParams["hashString"] = stringBuilder.toString()
                }
            }

            "getBinInfo" -> {
                if (!payUPaymentParams.additionalParams.isNullOrEmpty()) {
                    val var1 = payUPaymentParams.additionalParams?.get("var1") as String
                    hashParams["hashName"] = hashName
                    hashParams["hashString"] = "${payUPaymentParams.key}|$hashName|$var1|"
                }
            }

            "payment_source" -> {

                // Only a null map stops here; an empty map still builds the string, with every udf
                // read as null.
                if (null == payUPaymentParams.additionalParams) return hashParams

                udf1 = payUPaymentParams.additionalParams?.get("udf1") as? String
                udf2 = payUPaymentParams.additionalParams?.get("udf2") as? String
                udf3 = payUPaymentParams.additionalParams?.get("udf3") as? String
                udf4 = payUPaymentParams.additionalParams?.get("udf4") as? String
                udf5 = payUPaymentParams.additionalParams?.get("udf5") as? String

                // The layout is
                // key|txnid|amount|productinfo|firstname|email|udf1|udf2|udf3|udf4|udf5 followed
                // by six pipes, which are five empty fields and a trailing separator.
                hashString = (payUPaymentParams.key + "|" +
                        payUPaymentParams.transactionId + "|" +
                        payUPaymentParams.amount + "|" +
                        payUPaymentParams.productInfo + "|" +
                        payUPaymentParams.firstName + "|" +
                        payUPaymentParams.email + "|" +
                        udf1 + "|" + udf2 + "|" + udf3 + "|" + udf4 + "|" + udf5 + "||||||")

                hashParams["hashName"] = hashName
                hashParams["hashString"] = hashString

                // postSalt is present only when split payment details exist, and its value is a
                // pipe followed by their string form.
                if (null != payUPaymentParams.splitPaymentDetails) {
                    hashParams["postSalt"] = "|" + payUPaymentParams.splitPaymentDetails
                }
            }

            "si_payment_source" -> {
                // Unlike payment_source, an empty additionalParams also stops here, and so do
                // missing SI params; each gives an empty map.
                if (null == payUPaymentParams.additionalParams || payUPaymentParams.additionalParams?.isEmpty() == true)
                    return hashParams

                if (null == payUPaymentParams.payUSIParams) return hashParams

                hashParams["hashName"] = hashName

                udf1 = payUPaymentParams.additionalParams?.get("udf1") as? String
                udf2 = payUPaymentParams.additionalParams?.get("udf2") as? String
                udf3 = payUPaymentParams.additionalParams?.get("udf3") as? String
                udf4 = payUPaymentParams.additionalParams?.get("udf4") as? String
                udf5 = payUPaymentParams.additionalParams?.get("udf5") as? String

                // The SI body is written into the hash as JSON. JSONObject.put with a null value
                // removes the key, so unset SI fields are left out of the body.
                val bodyJson = JSONObject()
                bodyJson.put("billingAmount", payUPaymentParams.payUSIParams?.billingAmount)
                bodyJson.put("billingCurrency", payUPaymentParams.payUSIParams?.billingCurrency)
                bodyJson.put("billingCycle", payUPaymentParams.payUSIParams?.billingCycle)
                bodyJson.put("billingInterval", payUPaymentParams.payUSIParams?.billingInterval)
                bodyJson.put("paymentStartDate", payUPaymentParams.payUSIParams?.paymentStartDate)
                bodyJson.put("paymentEndDate", payUPaymentParams.payUSIParams?.paymentEndDate)

                if (!payUPaymentParams.payUSIParams?.remarks.isNullOrEmpty()) {
                    bodyJson.put("remarks", payUPaymentParams.payUSIParams?.remarks)
                }

                // billingLimit and billingRule are added to the body only when a Boolean isUPISI
                // entry is true and the enum's name is non-empty.
                if (payUPaymentParams.additionalParams?.get("isUPISI") as? Boolean == true) {
                    if (!payUPaymentParams.payUSIParams?.billingLimit?.name.isNullOrEmpty()) {
                        bodyJson.put("billingLimit", payUPaymentParams.payUSIParams?.billingLimit)
                    }
                    if (!payUPaymentParams.payUSIParams?.billingRule?.name.isNullOrEmpty()) {
                        bodyJson.put("billingRule", payUPaymentParams.payUSIParams?.billingRule)
                    }
                }
                var freeTrialValue = ""
                val enachAmount =
                    payUPaymentParams.additionalParams?.get("enach_amount") as? String
                // A non-empty enach_amount string replaces the payment amount in the hash, so
                // amount "100" with enach_amount "1" hashes "1".
                val amount = if (enachAmount.isNullOrEmpty()) {
                    payUPaymentParams.amount
                } else {
                    enachAmount
                }

                // A free trial adds "1|" after the body JSON; without one, the string ends with
                // the pipe that follows the JSON.
                payUPaymentParams.payUSIParams?.let {
                    freeTrialValue = if (it.isFreeTrial) "1|" else ""
                }

                // This matches the payment_source layout up to udf5 and its six pipes, then adds
                // the body JSON, a pipe and the free-trial field.
                hashString = ("${payUPaymentParams.key}" + "|" + "${payUPaymentParams.transactionId}" + "|" +
                        "$amount" + "|" +
                        "${payUPaymentParams.productInfo}" + "|" +
                        "${payUPaymentParams.firstName}" + "|" +
                        "${payUPaymentParams.email}" + "|" +
                        "$udf1|" + "$udf2|" + "$udf3|" + "$udf4|" + "$udf5||||||" + "$bodyJson|" + freeTrialValue)

                hashParams["hashName"] = hashName
                hashParams["hashString"] = hashString

                if (null != payUPaymentParams.splitPaymentDetails) {
                    hashParams["postSalt"] = "|" + payUPaymentParams.splitPaymentDetails
                }
            }

            "get_eligible_payment_options" -> {
                if (payUPaymentParams.additionalParams.isNullOrEmpty()) return hashParams

                // The entry named the same as the command supplies var1.
                val eligiblePaymentOptions =
                    payUPaymentParams.additionalParams?.get("get_eligible_payment_options") as String
                hashParams["hashName"] = hashName

                val stringBuilder = StringBuilder()
                stringBuilder.append(payUPaymentParams.key)
                    .append("|")
                    .append(hashName)
                    .append("|")
                    .append(eligiblePaymentOptions)
                    .append("|")

                hashParams["hashString"] = stringBuilder.toString()
            }

            "lookup_api_hash" -> {
                if (payUPaymentParams.additionalParams.isNullOrEmpty()) return hashParams

                val lookupPostData =
                    payUPaymentParams.additionalParams?.get("lookup_post_data") as String
                hashParams["hashName"] = hashName
                // Here hashString is the lookup_post_data entry as given, with no key or command
                // added around it.
                hashParams["hashString"] = lookupPostData
            }

            "validateVPA" -> {
                if (!payUPaymentParams.additionalParams.isNullOrEmpty()) {
                    val postData =
                        payUPaymentParams.additionalParams?.get("validateVPA") as String
                    hashParams["hashName"] = hashName
                    val stringBuilder = StringBuilder()
                    stringBuilder.append(payUPaymentParams.key)
                        .append("|")
                        .append(hashName)
                        .append("|")
                        .append(postData)
                        .append("|")
                    hashParams["hashString"] = stringBuilder.toString()
                }
            }
        }

        // An unmatched hashName, or a branch whose guard failed, reaches this point with an empty
        // map.
        return hashParams
    }
}
