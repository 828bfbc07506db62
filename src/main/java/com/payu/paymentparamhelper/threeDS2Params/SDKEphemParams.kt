package com.payu.paymentparamhelper.threeDS2Params

/**
 * The SDK's ephemeral public key as an EC JSON web key.
 */
class SDKEphemParams {
    /**
     * Each null part is left out of the key object in sdk_info.
     */
    var crv: String? = null
    var kty: String? = null
    var x: String? = null
    var y: String? = null
}
