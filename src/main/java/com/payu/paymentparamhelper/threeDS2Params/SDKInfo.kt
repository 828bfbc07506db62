package com.payu.paymentparamhelper.threeDS2Params

/**
 * The 3DS SDK data sent with a payment.
 */
class SDKInfo {
    /**
     * Copied into the sdk_info JSON under these same names. Null fields are left out.
     */
    var sdkEncData: String? = null
    var sdkAppID: String? = null
    var sdkReferenceNumber: String? = null
    var sdkTransID: String? = null
    var sdkMaxTimeout: String? = null
    var sdkEphemPubKey: SDKEphemParams? = null
    var sdkDeviceRenderOptions: SDKDeviceRenderOptions? = null
}
