/*
 * Fills PaymentParams with 3DS SDK data. It copies the PArq response's SDK identifiers and
 * ephemeral public key into a new SDKInfo, sets fixed timeout and UI render options, and appends a
 * platform entry to the sdkPlatformData JSON array.
 */
package com.payu.threeDS2.utils

import com.payu.paymentparamhelper.PaymentParams
import com.payu.paymentparamhelper.threeDS2Params.SDKDeviceRenderOptions
import com.payu.paymentparamhelper.threeDS2Params.SDKEphemParams
import com.payu.paymentparamhelper.threeDS2Params.SDKInfo
import com.payu.threedsbase.data.PArqResponse
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class SdkParamsPopulator {
    fun populateSdkInfo(pArqResponse: PArqResponse,paymentParams: PaymentParams){
        val sdkInfo = SDKInfo().apply {
            sdkEncData = pArqResponse.sdkEncData
            sdkAppID = pArqResponse.sdkAppID
            sdkReferenceNumber = pArqResponse.sdkReferenceNumber
            sdkTransID = pArqResponse.sdkTransID
            // The timeout here, like the render options below, is a fixed value rather than one
            // taken from the response.
            sdkMaxTimeout = "05"
        }
        sdkInfo.sdkEphemPubKey = SDKEphemParams().apply {
            crv = pArqResponse.crv
            kty = pArqResponse.kty
            x = pArqResponse.x
            y = pArqResponse.y
        }
        sdkInfo.sdkDeviceRenderOptions = SDKDeviceRenderOptions().apply {
            sdkInterface = "03"
            sdkUiType = mutableListOf("05", "01", "02", "03", "04")
        }
        paymentParams.sdkInfo = sdkInfo

        val sdkPlatformData = paymentParams.sdkPlatformData
        var jsonArray = JSONArray()
        val platformJson = JSONObject()
        try {
            // Existing data must be a JSON array string. Each call appends one more ThreeDS entry,
            // so calling twice leaves two. When parsing throws, the assignment never happens and
            // the platform entry is not added either.
            jsonArray = if (sdkPlatformData == null) JSONArray() else JSONArray(sdkPlatformData)
            platformJson.put("platform", "android")
            platformJson.put("name", "ThreeDS")
            platformJson.put("version", "1.0.14")
            jsonArray.put(platformJson)
        } catch (e: JSONException) {
            // unparseable existing data is replaced by an empty array
        }
        paymentParams.sdkPlatformData = jsonArray.toString()

    }
}
