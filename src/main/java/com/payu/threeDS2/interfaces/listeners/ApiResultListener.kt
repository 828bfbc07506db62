/*
 * Receives the outcome of one API call, with its elapsed duration for analytics logging.
 */
package com.payu.threeDS2.interfaces.listeners

interface ApiResultListener {

    fun onSuccess(response: Any, duration: Long)
    fun onError(errorCode: Int, errorMessage: String, duration: Long)

}
