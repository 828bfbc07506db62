package com.payu.base.models

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable

/** An offer the gateway lists for this payment. [offerType] "CASHBACK" pays back after payment. */
class OfferInfo : Parcelable {
    var offerKey: String? = null
    var title: String? = null
    var description: String? = null
    var offerType: String? = null
    var isNoCostEmi: Boolean = false
    var discountDetailsOfOffers: DiscountDetailsofOffers? = null

    constructor()

    /**
     * Reads in exactly the order writeToParcel writes; a new field goes at the same place in both.
     */
    private constructor(parcel: Parcel) {
        offerKey = parcel.readString()
        title = parcel.readString()
        description = parcel.readString()
        offerType = parcel.readString()
        // The boolean travels as the int 1 or 0.
        isNoCostEmi = parcel.readInt() == 1
        // writeValue serializes the details; PaymentOption's class loader resolves their class on
        // read.
        discountDetailsOfOffers = parcel.readValue(PaymentOption.LOADER) as DiscountDetailsofOffers?
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(offerKey)
        parcel.writeString(title)
        parcel.writeString(description)
        parcel.writeString(offerType)
        parcel.writeInt(if (isNoCostEmi) 1 else 0)
        parcel.writeValue(discountDetailsOfOffers)
    }

    /**
     * 0 means the parcel holds no file descriptors.
     */
    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = creator(::OfferInfo)
    }
}

/** The flat amount an offer takes off. */
class DiscountDetailsofOffers(var discount: Double?) : Serializable

/** The gateway's answer on an offer for the chosen instrument. */
class ValidateOfferInfo(var isValid: Boolean?, var validateofferDetails: List<ValidateOfferDetails?>?)

class ValidateOfferDetails(var offerKey: String?, var offerType: String?, var discount: Double?)
