package com.payu.ui.viewmodel

import android.app.Application
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.payu.base.models.InternalConfig
import com.payu.base.models.OfferInfo
import com.payu.base.models.PayUToolbar
import com.payu.base.models.PaymentModel
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentState
import com.payu.base.models.PaymentType
import com.payu.base.models.SavedCardOption
import com.payu.base.models.UPIOption
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.utils.AnalyticsUtils
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.view.fragments.AddCardFragment
import com.payu.ui.view.fragments.AddNetBankingDetailsFragment
import com.payu.ui.view.fragments.EmiTenureFragment
import com.payu.ui.view.fragments.NetBankingFragment
import com.payu.ui.view.fragments.WalletFragment

/**
 * The host activity's state, shared by all its screens: which screen is open, the amount bar,
 * the chosen offer and the go-ahead to pay. While it lives, the engine's payment states come here.
 */
class CardPaymentViewModel(application: Application) : AndroidViewModel(application) {

    /** The screen to add on top and its tag; the host activity adds it. */
    val fragmentEvent = MutableLiveData<Pair<Fragment, String>?>()

    /** The payment whose screen was opened last: a payment type's list, a saved option or a payment state. */
    val paymentModel = MutableLiveData<PaymentModel>()

    /** Posted when a payment type is chosen; its list screen publishes the type's options then. */
    val paymentTypeSelected = MutableLiveData<Boolean?>()

    /** The amount bar: the title, what the shopper pays, and the order amount struck through under a discount. */
    val title = MutableLiveData<String?>(ViewUtils.getToolbar(application, null).title)
    val payableAmount = MutableLiveData<String>()
    val originalAmount = MutableLiveData<String?>()

    /** Whether an offer is chosen: drives the offer row, its "applied" badge and the discount. */
    private val offerState = MutableLiveData(InternalConfig.offerInfo != null)
    /**
     * All the offer flags below share this one source, so they always agree.
     */
    val offerSelected: LiveData<Boolean> = offerState
    val showChangeOffer: LiveData<Boolean> = offerState
    val isOfferViewVisible: LiveData<Boolean> = offerState
    val offerDetailsVisible: LiveData<Boolean> = offerState
    val offerVisibleData: LiveData<Boolean> = offerState
    val isOfferInfoVisible: LiveData<Boolean> = offerState
    val showOfferAppliedView: LiveData<Boolean> = offerState

    /** Posted when the chosen offer changes. */
    val offerEvent = MutableLiveData<Event<Boolean>?>()

    /** The go-ahead to pay; any non-null value starts payment on the open screen. */
    val paymentEvent = MutableLiveData<Event<Boolean>?>()
    val proceedToPaymentEvent: LiveData<Event<Boolean>?> = paymentEvent

    /** Set once the result is the merchant's: the host closes. */
    val closeEvent = MutableLiveData<Boolean>()

    init {
        // This instance receives the engine's payment states for as long as it lives.
        SdkUiInitializer.checkoutViewModel = this
        // The amount bar starts at the order amount, less a chosen offer's flat discount.
        resetAmounts(offerDiscount != null)
    }

    override fun onCleared() {
        // The reference is cleared only if it is still this instance, so a newer one registered
        // since is kept.
        if (SdkUiInitializer.checkoutViewModel === this) SdkUiInitializer.checkoutViewModel = null
    }

    /** Posts a one-off value: active observers get it, later ones only the null after it. */
    private fun <T> emit(liveData: MutableLiveData<T?>, value: T) {
        // Both writes must run on the main thread, as setValue requires.
        liveData.value = value
        liveData.value = null
    }

    fun addFragment(fragment: Fragment, tag: String) = emit(fragmentEvent, fragment to tag)

    /** A row of the first screen: a saved card or VPA, or a payment type with its options. */
    fun onPaymentOptionClicked(paymentOption: PaymentOption) = showScreen(PaymentModel().apply { this.paymentOption = paymentOption })

    /** Opens [paymentOptions] (an EMI type's banks) as the list of [paymentType]. */
    fun selectEmiOptions(paymentOptions: ArrayList<PaymentOption>, paymentType: PaymentType) =
        onPaymentOptionClicked(PaymentOption().apply {
            this.paymentType = paymentType
            optionList = paymentOptions
        })

    /** The engine's hand-off: shows the screen of [paymentModel]'s payment state under [toolbar]. */
    fun updatePaymentState(paymentModel: PaymentModel, toolbar: PayUToolbar?) {
        toolbar?.let {
            title.value = it.title
            // A toolbar replaces the bar's text and hides any struck-through amount; without one,
            // the bar keeps its values.
            payableAmount.value = it.amount
            originalAmount.value = null
        }
        showScreen(paymentModel)
    }

    private fun showScreen(paymentModel: PaymentModel) {
        this.paymentModel.value = paymentModel
        // The tag is the payment type's name, or empty when the model has no type.
        screenFor(paymentModel)?.let { addFragment(it, paymentModel.paymentOption?.paymentType?.name ?: "") }
        // Only a user's choice (no flow state) marks a payment type as selected.
        if (paymentModel.paymentFlowState == null) paymentTypeSelected.value = true
    }

    /**
     * The one place where each screen's fragment is made:
     * a payment state (EMI eligibility states → EmiTenureFragment with "emiList" and "paymentState";
     * VPAEligibility/MobileEligibility → WalletFragment with "paymentModel"; an e-NACH bank →
     * AddNetBankingDetailsFragment with "paymentModel"); a saved card → AddCardFragment with
     * "initiated_from" "GlobalVault" and "paymentOption"; a saved VPA → WalletFragment with "paymentModel"; CARD / SODEXO → AddCardFragment with
     * "initiated_from" "Cards" / "Sodexo"; NB, WALLET, UPI and EMI → NetBankingFragment with
     * "paymentType" and "allBanksList" (the option's optionList); [offers] → NetBankingFragment with "offersList".
     */
    private fun screenFor(paymentModel: PaymentModel?, offers: ArrayList<OfferInfo>? = null): Fragment? {
        val option = paymentModel?.paymentOption
        val args = Bundle()
        // Branch order matters because the first match wins, so a saved card opens in vault mode
        // whatever its payment type.
        val fragment: Fragment = when {
            option is SavedCardOption -> AddCardFragment().also { args.putString("initiated_from", "GlobalVault"); args.putParcelable("paymentOption", option) }
            option?.paymentType == PaymentType.CARD || option?.paymentType == PaymentType.SODEXO ->
                AddCardFragment().also { args.putString("initiated_from", if (option?.paymentType == PaymentType.SODEXO) "Sodexo" else "Cards") }
            // Only changeOffer passes offers, and it passes no payment model.
            offers != null -> NetBankingFragment().also { args.putParcelableArrayList("offersList", offers) }
            paymentModel?.paymentFlowState != null && Utils.isEnachPayment(option?.paymentType) ->
                AddNetBankingDetailsFragment().also { args.putParcelable("paymentModel", paymentModel) }
            // A type's list opens only for the user's choice, never for an engine payment state.
            paymentModel?.paymentFlowState == null && option?.optionList != null &&
                option.paymentType in setOf(PaymentType.NB, PaymentType.WALLET, PaymentType.UPI, PaymentType.EMI) ->
                NetBankingFragment().also { args.putSerializable("paymentType", option.paymentType); args.putParcelableArrayList("allBanksList", option.optionList) }
            paymentModel?.paymentFlowState?.paymentState.let { it == PaymentState.VPAEligibility || it == PaymentState.MobileEligibility } ||
                option is UPIOption && option.vpa != null -> WalletFragment().also { args.putParcelable("paymentModel", paymentModel) }
            // Any state whose name ends in TenureEligibility opens the tenure screen.
            paymentModel?.paymentFlowState?.paymentState?.name?.endsWith("TenureEligibility") == true -> EmiTenureFragment()
                .also { args.putParcelableArrayList("emiList", option?.optionList); args.putSerializable("paymentState", paymentModel.paymentFlowState?.paymentState) }
            else -> return null
        }
        return fragment.apply { arguments = args }
    }

    /** Logs the screen shown, e.g. "L3 CARD", as an analytics event. */
    fun trackScreen(screenName: String) = AnalyticsUtils.logEvent(getApplication(), "Screen", screenName)

    fun logEvent(screenName: String) = trackScreen(screenName)

    fun updateScreenName(screenName: String) = trackScreen(screenName)

    private val orderAmount: Double
        get() = SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.toDoubleOrNull() ?: 0.0

    /** The chosen offer's flat discount when it lowers the amount (a cashback does not). */
    private val offerDiscount: Double?
        get() = InternalConfig.offerInfo?.takeIf { it.offerType != "CASHBACK" }?.discountDetailsOfOffers?.discount

    /** Shows [total] less [discount]; under a discount, [total] struck through beside it. */
    private fun showAmounts(total: Double, discount: Double) {
        // For example, a total of 1000 with a discount of 100 pays 900, with 1000 struck through;
        // no discount hides the original.
        payableAmount.value = Utils.formatAmount((total - discount).toString())
        originalAmount.value = if (discount > 0) Utils.formatAmount(total.toString()) else null
    }

    /**
     * The order amount plus the fees, which an e-NACH mandate does not pay up front; with a
     * discount applied the shopper pays [amount], the order amount after the offer, plus the fees.
     */
    private fun showCharges(amount: Double?, additionalCharge: Double?, gst: Double?, isEnach: Boolean, isDiscountApplied: Boolean) {
        // An e-NACH payment shows no fees at all.
        val charges = if (isEnach) 0.0 else (additionalCharge ?: 0.0) + (gst ?: 0.0)
        // For example, an order of 1000, an amount of 900, a fee of 20 and GST of 3.6 give 1023.6
        // less 100, so 923.6.
        showAmounts(orderAmount + charges, if (isDiscountApplied && amount != null) orderAmount - amount else 0.0)
    }

    /**
     * The card screen's amounts: [totalAmount] is its total (the order amount when null); with a
     * discount applied the offer comes off it: the order amount less [amount], else [discountAmount].
     */
    fun updateAmounts(amount: Double? = null, discountAmount: Double? = null, totalAmount: Double? = null, isDiscountApplied: Boolean) =
        showAmounts(
            totalAmount ?: orderAmount,
            if (isDiscountApplied) amount?.let { orderAmount - it } ?: discountAmount ?: 0.0 else 0.0
        )

    /** Back to the order amount, less the chosen offer's discount when [isDiscountApplied]. */
    fun resetAmounts(isDiscountApplied: Boolean) =
        showAmounts(orderAmount, if (isDiscountApplied) offerDiscount ?: 0.0 else 0.0)

    /** A bank's amounts: [amount] after the offer (the discounted order amount when the offer is valid) with its fees. */
    fun updateOfferAmounts(
        amount: Double? = null,
        additionalCharge: Double? = null,
        gst: Double? = null,
        isEnach: Boolean = false,
        isOfferValid: Boolean
    ) = showCharges(
        amount ?: if (isOfferValid) orderAmount - (offerDiscount ?: 0.0) else null, additionalCharge, gst, isEnach, isOfferValid
    )

    /** The amount after the offer (the order amount when null) with the option's fees. */
    fun updateCharges(amount: Double? = null, additionalCharge: Double?, gst: Double?, isEnachPayment: Boolean) =
        showCharges(amount, additionalCharge, gst, isEnachPayment, amount != null)

    /**
     * This is never e-NACH, so fees always count.
     */
    fun updateAmountDetails(amount: Double? = null, additionalCharge: Double?, gst: Double?, isOfferApplied: Boolean = false) =
        showCharges(amount, additionalCharge, gst, false, isOfferApplied)

    /** The EMI total of the chosen tenure (the order amount when null); under an EMI offer a lower total shows as a discount. */
    fun updateTotalAmount(totalAmount: Double?, isEmiOffer: Boolean) {
        val total = totalAmount ?: orderAmount
        // For example, an order of 1000 with an EMI offer total of 950 pays 950 with 1000 struck
        // through; a total at or above the order shows as it is.
        if (isEmiOffer && total < orderAmount) showAmounts(orderAmount, orderAmount - total) else showAmounts(total, 0.0)
    }

    /** [isTenureSelected] false: the EMI choice was reset, so the bar goes back to the order amount. */
    fun updateState(isTenureSelected: Boolean) {
        if (!isTenureSelected) resetAmounts(offerDiscount != null)
    }

    /** A bank was unselected: the bar goes back to the order amount, with the offer's discount when [isDiscountApplied]. */
    fun onOfferStatusChanged(isEnach: Boolean, isDiscountApplied: Boolean) =
        updateOfferAmounts(isEnach = isEnach, isOfferValid = isDiscountApplied)

    /** Opens the offer list to choose another offer. */
    fun changeOffer() {
        // With no checkout options or offers, nothing opens.
        screenFor(null, SdkUiInitializer.apiLayer?.checkoutOptions?.offers)?.let { addFragment(it, "Offers") }
    }

    fun onChangeOfferClicked() = changeOffer()

    /** Another offer was chosen ([InternalConfig.offerInfo]): the offer rows and the amounts follow it. */
    fun onOfferChanged() {
        offerState.value = InternalConfig.offerInfo != null
        emit(offerEvent, Event(true))
        resetAmounts(offerDiscount != null)
    }

    /**
     * The gateway's check of the chosen offer for this instrument: a valid offer goes on to
     * payment; an invalid one is dropped, so the shopper pays the full amount on the next tap.
     */
    fun setOfferValid(isValid: Boolean) {
        if (isValid) {
            // The event is emitted, so a screen that returns later does not start payment again.
            emit(paymentEvent, Event(true))
        } else {
            // Dropping the global offer makes later amount resets charge the full order amount.
            InternalConfig.offerInfo = null
            offerState.value = false
            emit(offerEvent, Event(false))
        }
    }

    fun updateOfferValidity(isValid: Boolean) = setOfferValid(isValid)
}
