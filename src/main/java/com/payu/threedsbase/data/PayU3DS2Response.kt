package com.payu.threedsbase.data

/**
 * The answer of a synchronous 3DS SDK step. A status of 0 means success and carries the result;
 * any other status carries the error message.
 */
class PayU3DS2Response(
    val status: Int,
    val result: Any? = null,
    val errorMessage: String? = null
)
