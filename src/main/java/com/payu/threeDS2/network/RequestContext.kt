/*
 * Holds the api layer for one request and a timestamp that is formatted once, at construction, in
 * the device's default locale and time zone.
 */
package com.payu.threeDS2.network

import java.text.SimpleDateFormat
import java.util.Date

class RequestContext(val apiLayer: ApiLayer) {

    var timestamp: String

    init {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        timestamp = sdf.format(Date())
    }
}
