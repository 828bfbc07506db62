package com.payu.threedsbase.data

/**
 * The result of a validation: both fields stay null when every check passed.
 */
class ErrorResponse {
    /**
     * isValid reads only errorCode. When errorCode is set, errorMessage must be set too, since it
     * is read with !!.
     */
    var errorCode: Int? = null
    var errorMessage: String? = null
}
