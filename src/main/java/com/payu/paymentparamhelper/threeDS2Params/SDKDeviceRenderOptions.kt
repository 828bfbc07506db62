package com.payu.paymentparamhelper.threeDS2Params

/**
 * The challenge interfaces and UI types the SDK can show.
 */
class SDKDeviceRenderOptions {
    /**
     * A null value is left out of the sdk_info JSON.
     */
    var sdkInterface: String? = null
    var sdkUiType: List<String>? = null
}
