/*
 * Checks that a string is a # followed by exactly three or six hex digits of either case. For
 * example, "#1A2b3C" and "#abc" pass, while "#abcd" and "1A2B3C" fail. Null or empty input returns
 * false.
 */
package com.payu.threeDS2.utils

import java.util.regex.Matcher
import java.util.regex.Pattern

object HexColorValidator {
    private var pattern: Pattern? = null
    private var matcher: Matcher? = null
    fun isValidHexColor(hexCode: String?): Boolean {
        return if (hexCode == null || hexCode.isEmpty()) false else {
            pattern = Pattern.compile("^#([A-Fa-f0-9]{6}|[A-Fa-f0-9]{3})$")
            matcher = pattern!!.matcher(hexCode)
            matcher!!.matches()
        }
    }
}
