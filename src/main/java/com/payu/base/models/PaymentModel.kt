/*
 * Carries a payment option and its screen's starting state between screens as a Parcelable. Both
 * fields are written with writeValue and read back in the same order, and either may be null.
 */
package com.payu.base.models

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable

/** The option a screen pays with, and the state its screen starts in. */
class PaymentModel : Parcelable {
    var paymentOption: PaymentOption? = null
    var paymentFlowState: PaymentFlowState? = null

    constructor()

    private constructor(parcel: Parcel) {
        paymentOption = parcel.readValue(PaymentOption.LOADER) as PaymentOption?
        paymentFlowState = parcel.readValue(PaymentOption.LOADER) as PaymentFlowState?
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(paymentOption)
        parcel.writeValue(paymentFlowState)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = creator(::PaymentModel)
    }
}

/**
 * Serializable, so writeValue can parcel it inside a PaymentModel.
 */
class PaymentFlowState : Serializable {
    var paymentState: PaymentState? = null
}
