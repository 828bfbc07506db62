package com.payu.ui.model.utils

import com.payu.base.models.CustomNote
import com.payu.base.models.InternalConfig
import com.payu.base.models.PaymentFlowState
import com.payu.base.models.PaymentModel
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentType
import com.payu.ui.SdkUiInitializer
import java.util.Calendar
import java.util.Locale

/** Rules the checkout screens share: amounts, offers, payment options and input checks. */
object Utils {
    /** The gateway's offer category of a card type (CC, DC) or a payment type's name. */
    private val offerCategories = mapOf(
        "CC" to "creditcard", "DC" to "debitcard", "NB" to "netbanking", "WALLET" to "wallet", "UPI" to "upi", "EMI" to "emi"
    )

    /** An amount as shown, e.g. "1000" gives "₹1000.00"; a missing or unreadable amount gives "". */
    fun formatAmount(amount: String?): String =
        amount?.toDoubleOrNull()?.let { String.format(Locale.ENGLISH, "₹%.2f", it) } ?: ""

    /**
     * Null or unlisted names give null. For example, "SODEXO" has no offer category.
     */
    fun getCategoryForOffer(name: String?): String? = offerCategories[name]

    /** The merchant's note for [paymentType]: the first whose categories hold it. */
    fun getCustomeNoteDetails(paymentType: PaymentType, customNotes: ArrayList<CustomNote>?): String? =
        customNotes?.firstOrNull { it.customNoteCategory?.contains(paymentType) == true }?.customNote

    /** The UPI apps paid by intent: all but collect by UPI id ("UPI") or by phone ("TEZOMNI"); null when none. */
    fun getIntentAppsList(paymentOptions: ArrayList<PaymentOption>): ArrayList<PaymentOption>? =
        ArrayList(paymentOptions.filter { bankCode(it) != "UPI" && bankCode(it) != "TEZOMNI" }).takeIf { it.isNotEmpty() }

    /**
     * Every call returns a new model.
     */
    fun getPaymentModel(paymentOption: PaymentOption, paymentFlowState: PaymentFlowState): PaymentModel =
        PaymentModel().apply {
            this.paymentOption = paymentOption
            this.paymentFlowState = paymentFlowState
        }

    /** The net-banking banks the gateway marks as top banks. */
    fun getTopBankList(): ArrayList<PaymentOption> =
        SdkUiInitializer.apiLayer?.checkoutOptions?.topBanks ?: ArrayList()

    /** UPI collect: the option paid by UPI id. */
    fun getUpiCollectPaymentOption(paymentOptions: ArrayList<PaymentOption>): PaymentOption? =
        paymentOptions.firstOrNull { bankCode(it) == "UPI" }

    /**
     * A null map gives null, the same as a missing key.
     */
    fun getValueFromPaymentOption(key: String, otherParams: HashMap<*, *>?): Any? = otherParams?.get(key)

    /** An e-NACH mandate: net banking with standing-instruction details. */
    fun isEnachPayment(paymentType: PaymentType?): Boolean =
        paymentType == PaymentType.NB && SdkUiInitializer.apiLayer?.payUPaymentParams?.payUSIParams != null

    /**
     * Whether the chosen offer may apply to [paymentType]. The offers carry no instrument list, so
     * the gateway's check decides for the bank code; here the type must have an offer category.
     */
    @Suppress("UNUSED_PARAMETER")
    fun isOfferAvailable(bankCode: String, paymentType: PaymentType): Boolean =
        isOfferSelected() && getCategoryForOffer(paymentType.name) != null

    /**
     * InternalConfig.offerInfo is set when an offer is chosen in OfferDetailsAdapter.
     */
    fun isOfferSelected(): Boolean = InternalConfig.offerInfo != null

    /**
     * The comparison uses the "bankCode" entry of each option's otherParams. Options without one
     * never match.
     */
    fun isPaymentOptionAvailable(paymentOptions: ArrayList<PaymentOption>, bankCode: String): Boolean =
        paymentOptions.any { bankCode(it) == bankCode }

    fun isPaymentTypeAvailable(paymentOptions: ArrayList<PaymentOption>, paymentType: PaymentType): Boolean =
        paymentOptions.any { it.paymentType == paymentType }

    /** Whether the class [className] is on the classpath. */
    fun isSdkAvailable(className: String): Boolean = try {
        // Class.forName also initialises the class. Only ClassNotFoundException maps to false, and
        // other errors propagate.
        Class.forName(className)
        true
    } catch (e: ClassNotFoundException) {
        false
    }

    /** A Bajaj Finserv EMI card: 16 digits starting 203040. */
    fun isValidBajajcardNumber(cardNumber: String): Boolean = Regex("203040\\d{10}").matches(cardNumber)

    /** Month and year, "MMYY" or "MMYYYY", of a month not yet past. */
    fun isValidExpiry(expiry: String): Boolean {
        // Only exactly four or six digits pass, so separators such as "/" fail.
        if (!Regex("\\d{4}|\\d{6}").matches(expiry)) return false
        val month = expiry.substring(0, 2).toInt()
        // Two-digit years get 2000 added, and so does a four-digit year field below 100.
        val year = expiry.substring(2).toInt().let { if (it < 100) it + 2000 else it }
        val now = Calendar.getInstance()
        // Calendar.MONTH is zero-based, hence the +1. Both sides count months as year × 12 +
        // month.
        val current = now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1
        // The current month is still valid. A month outside 1..12, such as "1399", fails even
        // though it parses.
        return month in 1..12 && year * 12 + month >= current
    }

    /**
     * Only ASCII letters, spaces and dots are allowed. Hyphens, apostrophes and accented letters
     * fail.
     */
    fun isValidNameOnCard(name: String): Boolean = name.isNotBlank() && Regex("[a-zA-Z .]+").matches(name)

    /**
     * Only ASCII '0'–'9' are accepted, unlike Char.isDigit. An empty string fails.
     */
    fun isValidNumberFormat(text: String): Boolean = text.isNotEmpty() && text.all { it in '0'..'9' }

    /** A PAN: five letters, four digits, a letter. */
    fun isValidPanNumber(pan: String): Boolean = Regex("[A-Z]{5}\\d{4}[A-Z]").matches(pan)

    /**
     * Options whose otherParams is not a Map give null, which never equals any code compared
     * against.
     */
    private fun bankCode(option: PaymentOption): Any? = (option.otherParams as? Map<*, *>)?.get("bankCode")
}
