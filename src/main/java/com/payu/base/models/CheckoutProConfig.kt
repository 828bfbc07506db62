package com.payu.base.models

/** The merchant's look of the checkout: colours as "#RRGGBB" and notes shown per payment type. */
class CheckoutProConfig(
    var primaryColor: String? = null,
    var baseTextColor: String? = null,
    var customNoteDetails: ArrayList<CustomNote>? = null
)

/** A note shown on the screens of the payment types in [customNoteCategory]. */
class CustomNote(var customNote: String?, var customNoteCategory: ArrayList<PaymentType>?)
