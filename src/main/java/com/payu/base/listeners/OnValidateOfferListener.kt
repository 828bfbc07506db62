package com.payu.base.listeners

import com.payu.base.models.ValidateOfferInfo

/**
 * It also gets null when no offer has been chosen.
 */
interface OnValidateOfferListener {
    /** A null answer means the gateway could not be asked. */
    fun onValidateOfferResponse(validateOfferInfo: ValidateOfferInfo?)
}
