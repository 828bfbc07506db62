package com.payu.cardscanner.model

/** Stand-in for the card scanner's result (see com.payu.cardscanner.PayU): each part as read. */
class PUCardRecognizer(val number: PURecognizedText?, val expiryMonth: PURecognizedText?, val expiryYear: PURecognizedText?)

class PURecognizedText(val text: String?)

/** Stand-in for the card scanner's failure. */
class PUError(val errorDescription: String?)
