package com.payu.threeDS2.utils

import java.net.URLEncoder

/**
 * A null value is encoded as empty, so its name is still sent.
 */
object HashEncoder {

    /** "name=value&" with the value URL-encoded; a null value is sent empty. */
    fun encodePair(name: String, value: String?): String =
        ThreeDS2Mapper.toQueryPair(name, URLEncoder.encode(value ?: "", "UTF-8"))

    /** The joined pairs as a form body, without the last pair's "&". */
    fun hashPostData(postData: String): String = ThreeDS2Mapper.trimTrailingAmpersand(postData)
}
