package com.payu.base.models

import android.os.Parcel
import android.os.Parcelable

/**
 * One way to pay (a bank, a wallet, a card, an EMI plan...). [otherParams] holds the gateway codes
 * ("pg", "bankCode"); [optionList] the options under this one; [imageURL] its logo.
 */
open class PaymentOption : Parcelable {
    var bankName: String? = null
    var isBankDown: Boolean = false
    var paymentType: PaymentType? = null
    var additionalCharge: Double? = null
    var gst: Double? = null
    /**
     * Readers cast this to Map and look up "pg", "bankCode" or "emiKind"; any other type reads as
     * having no codes.
     */
    var otherParams: Any? = null
    var optionList: ArrayList<PaymentOption>? = null
    var imageURL: String? = null

    constructor()

    /**
     * Subclass constructors read their own fields after this one, in the same order their
     * writeToParcel writes them.
     */
    @Suppress("UNCHECKED_CAST")
    protected constructor(parcel: Parcel) {
        bankName = parcel.readString()
        isBankDown = parcel.readInt() == 1
        // Written as the enum name; a name with no matching value makes valueOf throw
        // IllegalArgumentException.
        paymentType = parcel.readString()?.let { PaymentType.valueOf(it) }
        additionalCharge = parcel.readValue(LOADER) as Double?
        gst = parcel.readValue(LOADER) as Double?
        otherParams = parcel.readValue(LOADER)
        // The cast is unchecked; each element comes back through its own class's CREATOR.
        optionList = parcel.readValue(LOADER) as ArrayList<PaymentOption>?
        imageURL = parcel.readString()
    }

    /**
     * Taking a HashMap keeps otherParams a Map that writeValue can parcel and readers can cast.
     */
    fun setOtherParams(otherParams: HashMap<String, String?>) {
        this.otherParams = otherParams
    }

    /**
     * Subclasses call this first, then append their own fields.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(bankName)
        parcel.writeInt(if (isBankDown) 1 else 0)
        parcel.writeString(paymentType?.name)
        parcel.writeValue(additionalCharge)
        parcel.writeValue(gst)
        parcel.writeValue(otherParams)
        parcel.writeValue(optionList)
        parcel.writeString(imageURL)
    }

    override fun describeContents(): Int = 0

    companion object {
        /**
         * One loader for every readValue, so this module's subclasses and Serializable models
         * resolve on read.
         */
        internal val LOADER: ClassLoader? = PaymentOption::class.java.classLoader

        @JvmField
        val CREATOR = creator(::PaymentOption)
    }
}

/**
 * T is reified because arrayOfNulls needs the element class to build Array<T?>.
 */
internal inline fun <reified T> creator(crossinline create: (Parcel) -> T) =
    object : Parcelable.Creator<T> {
        override fun createFromParcel(parcel: Parcel): T = create(parcel)
        override fun newArray(size: Int): Array<T?> = arrayOfNulls(size)
    }

/** A card to pay with: typed in by the shopper, or a saved one. The CVV is never parcelled. */
open class CardOption : PaymentOption {
    var cardNumber: String? = null
    var expiryMonth: String? = null
    var expiryYear: String? = null
    /**
     * Never written to the parcel, so a CardOption read back from one has a null cvv.
     */
    var cvv: String? = null
    var nameOnCard: String? = null
    var shouldSaveCard: Boolean = false
    var cardBinInfo: CardBinInfo? = null

    constructor()

    /**
     * Reads after the parent's fields, just as writeToParcel writes after super's.
     */
    protected constructor(parcel: Parcel) : super(parcel) {
        cardNumber = parcel.readString()
        expiryMonth = parcel.readString()
        expiryYear = parcel.readString()
        nameOnCard = parcel.readString()
        shouldSaveCard = parcel.readInt() == 1
        // CardBinInfo is Serializable, so writeValue stores it whole.
        cardBinInfo = parcel.readValue(LOADER) as CardBinInfo?
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
        parcel.writeString(cardNumber)
        parcel.writeString(expiryMonth)
        parcel.writeString(expiryYear)
        parcel.writeString(nameOnCard)
        parcel.writeInt(if (shouldSaveCard) 1 else 0)
        parcel.writeValue(cardBinInfo)
    }

    companion object {
        /**
         * Each subclass needs its own CREATOR; without it, reading would find the parent's and
         * build the parent class.
         */
        @JvmField
        val CREATOR = creator(::CardOption)
    }
}

/** A card saved for the user credential; [cardNumber] is its masked number, [cardToken] pays. */
class SavedCardOption : CardOption {
    var cardToken: String? = null
    var isTokenTxn: Boolean = false
    var userCredential: String? = null

    constructor()

    /**
     * The class is final, so its parcel constructor can be private.
     */
    private constructor(parcel: Parcel) : super(parcel) {
        cardToken = parcel.readString()
        isTokenTxn = parcel.readInt() == 1
        userCredential = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
        parcel.writeString(cardToken)
        parcel.writeInt(if (isTokenTxn) 1 else 0)
        parcel.writeString(userCredential)
    }

    companion object {
        @JvmField
        val CREATOR = creator(::SavedCardOption)
    }
}

/**
 * An EMI option at one of three levels: an EMI type (its [optionList] holds banks), a bank
 * ([isBankOption]; its [optionList] holds tenures), or a tenure of [months] at [interestRate] %.
 */
class EMIOption : CardOption, Cloneable {
    var isBankOption: Boolean = false
    var months: Int = 0
    var interestRate: Double = 0.0

    constructor()

    private constructor(parcel: Parcel) : super(parcel) {
        isBankOption = parcel.readInt() == 1
        months = parcel.readInt()
        interestRate = parcel.readDouble()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
        parcel.writeInt(if (isBankOption) 1 else 0)
        parcel.writeInt(months)
        parcel.writeDouble(interestRate)
    }

    /**
     * Object.clone is shallow: optionList, otherParams and cardBinInfo stay shared with the
     * original.
     */
    public override fun clone(): Any = super.clone()

    companion object {
        @JvmField
        val CREATOR = creator(::EMIOption)
    }
}

/** UPI: an app or collect request; [vpa] is the shopper's UPI id. */
class UPIOption : PaymentOption, Cloneable {
    var vpa: String? = null
    /**
     * Shallow copy; otherParams and optionList stay shared with the original.
     */
    public override fun clone(): Any = super.clone()

    constructor()

    /**
     * vpa follows every PaymentOption field, as writeToParcel writes it.
     */
    private constructor(parcel: Parcel) : super(parcel) {
        vpa = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
        parcel.writeString(vpa)
    }

    companion object {
        @JvmField
        val CREATOR = creator(::UPIOption)
    }
}
