package com.payu.paymentparamhelper

import com.payu.paymentparamhelper.threeDS2Params.SDKInfo
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder

/**
 * Builds the _payment form body of a card payment from [params], paid by [paymentMode] (e.g.
 * "CC").
 */
class PaymentPostParams(private val params: PaymentParams, private val paymentMode: String) {

    /**
     * "SUCCESS" with "name=value" pairs joined by "&", values URL-encoded and empty fields left
     * out; or "ERROR" with [MANDATORY_PARAM_MISSING] naming the first mandatory field missing.
     */
    val paymentPostParams: PostData
        get() {
            // The mandatory fields, in the order they are checked. linkedMapOf keeps insertion
            // order, so the first gap is the one reported and the body lists the fields in this
            // order.
            val fields = linkedMapOf<String, String?>(
                "key" to params.key, "txnid" to params.txnId, "amount" to params.amount,
                "productinfo" to params.productInfo, "firstname" to params.firstName, "email" to params.email,
                "surl" to params.surl, "furl" to params.furl, "hash" to params.hash,
                "ccnum" to params.cardNumber, "ccexpmon" to params.expiryMonth, "ccexpyr" to params.expiryYear,
                "ccvv" to params.cvv
            )
            // Null and "" both count as missing. With txnid and email both empty, the error reads
            // "Mandatory param txnid is missing".
            fields.entries.firstOrNull { it.value.isNullOrEmpty() }?.let {
                return PostData("ERROR", MANDATORY_PARAM_MISSING, "Mandatory param ${it.key} is missing")
            }
            // Optional fields are added only after the check, so their absence never fails the
            // build. The payment mode is sent as both pg and bankcode.
            fields += linkedMapOf(
                "pg" to paymentMode, "bankcode" to paymentMode, "ccname" to params.nameOnCard,
                "threeds_version" to params.threeDSVersion, "sdk_info" to params.sdkInfo?.let { toJson(it).toString() },
                "sdk_platform" to params.sdkPlatformData
            )
            // Empty optional fields are dropped rather than sent as "name=". Each value is
            // URL-encoded on its own, including the sdk_info JSON.
            return PostData("SUCCESS", 0, fields.filterValues { !it.isNullOrEmpty() }.entries
                .joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" })
        }

    /** The SDK data under the 3DS authentication request's field names. */
    private fun toJson(info: SDKInfo) = JSONObject()
        .put("sdkEncData", info.sdkEncData)
        .put("sdkAppID", info.sdkAppID)
        .put("sdkReferenceNumber", info.sdkReferenceNumber)
        .put("sdkTransID", info.sdkTransID)
        .put("sdkMaxTimeout", info.sdkMaxTimeout)
        .put("sdkEphemPubKey", info.sdkEphemPubKey?.let {
            // org.json's put with a null value removes the name, so null SDK fields and key parts
            // are left out of sdk_info rather than sent as null.
            JSONObject().put("crv", it.crv).put("kty", it.kty).put("x", it.x).put("y", it.y)
        })
        .put("sdkDeviceRenderOptions", info.sdkDeviceRenderOptions?.let {
            JSONObject().put("sdkInterface", it.sdkInterface).put("sdkUiType", JSONArray(it.sdkUiType))
        })

    companion object {
        // Sent as the code of the ERROR result. The fallback passes it to the merchant's onError.
        const val MANDATORY_PARAM_MISSING = 5001
    }
}
