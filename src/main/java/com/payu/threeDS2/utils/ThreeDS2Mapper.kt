/*
 * Converts types from the 3DS2 SDK into PayU ones and back. Warnings and their severities become
 * PayU device warnings, and PayU font and button-case enums become UI customisation values. Two
 * string helpers build a query string from key=value& pieces and then remove the final '&'.
 */
package com.payu.threeDS2.utils

import com.payu.threedsbase.data.PayU3DS2DeviceWarning
import com.payu.threedsbase.enums.DeviceSeverity
import com.payu.threedsui.uiCustomisation.enums.ButtonTextCaseType
import com.payu.threedsui.uiCustomisation.enums.FontName
import com.wibmo.threeds2.sdk.cfg.Severity
import com.wibmo.threeds2.sdk.cfg.UiCustomization
import com.wibmo.threeds2.sdk.cfg.Warning

internal object ThreeDS2Mapper {

    /**
     * Each pair ends in '&' so results can be joined end to end, and key and value go in
     * unchanged; ("a","1") gives "a=1&".
     */
    fun toQueryPair(key:String, value: String): String =
        "$key=$value&"


    /**
     * Removes at most one trailing '&': "a=1&b=2&" becomes "a=1&b=2", and a string without one
     * comes back unchanged.
     */
    fun trimTrailingAmpersand(data: String): String {
        var result = data
        if (data[data.length - 1] == '&') {
            result = data.substring(0, data.length - 1)
        }
        return result
    }


    fun toDeviceWarnings(warningList:List<Warning>): List<PayU3DS2DeviceWarning> =
        warningList.map {
           PayU3DS2DeviceWarning(
                warningId = it.id,
                warningMessage = it.message,
                warningSeverity = when(it.severity){
                    Severity.LOW->DeviceSeverity.LOW
                    Severity.MEDIUM-> DeviceSeverity.MEDIUM
                    Severity.HIGH-> DeviceSeverity.HIGH
                }
            )
       }


    fun toFontType(name: FontName): UiCustomization.FontType = when(name){
        FontName.ROBOTO_MEDIUM->UiCustomization.FontType.ROBOTO_MEDIUM
        FontName.ROBOTO_REGULAR->UiCustomization.FontType.ROBOTO_REGULAR
    }

    fun toButtonTextCase(type: ButtonTextCaseType): String =
        when(type){
            ButtonTextCaseType.LOWER_CASE->UiCustomization.ButtonTextTransformType.LOWER_CASE.name
            ButtonTextCaseType.UPPER_CASE-> UiCustomization.ButtonTextTransformType.UPPER_CASE.name
        }

}
