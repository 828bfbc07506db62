package com.payu.threedsbase.data

import com.payu.threedsui.uiCustomisation.enums.ButtonTextCaseType
import com.payu.threedsui.uiCustomisation.enums.FontName

/**
 * The merchant's settings for the 3DS2 client. Colours are "#RGB" or "#RRGGBB"; any other value
 * keeps the 3DS SDK's own colour.
 */
class PayU3DS2Config {
    /**
     * Picks the production or the test payment page for the fallback.
     */
    var isProduction: Boolean = false
    var merchantKey: String? = null

    /** How long the fallback page waits for the merchant's response, in milliseconds. */
    var merchantResponseTimeout: Long = 10000
    var isFallbackAllowed: Boolean = false
    /**
     * ApiLayer copies this into PayUConfig when it is built, so later changes are not seen there.
     */
    var isAuthenticationOnly: Boolean = false

    var primaryColor: String? = null
    var textColor: String? = null
    var buttonTextColor: String? = null
    var fontName: FontName? = null
    var buttonTextCase: ButtonTextCaseType? = null
}
