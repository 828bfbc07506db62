package com.payu.base.models

import android.graphics.drawable.Drawable

/**
 * Asks for the logo of [paymentOption]: its card network's logo when [isCardType] and the option is
 * a card with a known scheme, else the option's own logo; [defaultResource] when there is none.
 */
class ImageParam(val paymentOption: PaymentOption, val isCardType: Boolean, val defaultResource: Int)

/** A fetched logo, or only the placeholder drawable resource when it could not be had. */
class ImageDetails(val image: Drawable?, val defaultResource: Int)
