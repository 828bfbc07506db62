package com.payu.threedsbase.data.apiResponse

/**
 * The 3DS result of the payment call: the transaction status ("Y" frictionless, "C" challenge)
 * and the ids and ACS data a challenge needs.
 */
class PArsResponse {
    var cavv: String? = null
    var eci: String? = null
    var threeDSTransID: String? = null
    var threeDSTransStatus: String? = null
    var threeDSVersion: String? = null
    var threeDSTransStatusReason: String? = null
    var threeDSServerTransID: String? = null
    var acsSignedContent: String? = null
    var acsReferenceNumber: String? = null
    var acsTransID: String? = null
}
