package com.payu.cardscanner.callbacks

import com.payu.cardscanner.model.PUCardRecognizer
import com.payu.cardscanner.model.PUError

/** Stand-in for the card scanner's callback (see com.payu.cardscanner.PayU). */
interface PayUCardListener {
    fun onSuccess(cardRecognizer: PUCardRecognizer)

    fun onFailure(error: PUError)
}
