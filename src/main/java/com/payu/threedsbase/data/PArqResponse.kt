package com.payu.threedsbase.data

/**
 * The 3DS SDK's authentication request data for the payment call: the device data, the SDK ids
 * and the SDK's ephemeral public key (crv, kty, x, y).
 */
class PArqResponse {
    var sdkEncData: String? = null
    var sdkAppID: String? = null
    var sdkReferenceNumber: String? = null
    var sdkTransID: String? = null
    /**
     * These four come from the SDK's ephemeral key JSON. If any is missing, extractDeviceDetails
     * fails.
     */
    var crv: String? = null
    var kty: String? = null
    var x: String? = null
    var y: String? = null
}
