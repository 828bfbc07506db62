package com.payu.threedsbase.data.apiRequest

/**
 * A BIN lookup: cardDetails holds the card number or its first digits.
 */
class CardBinInfoRequest(var cardDetails: String? = null)
