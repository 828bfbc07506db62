package com.payu.ui.viewmodel

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.payu.base.listeners.OnCalculateEmiListener
import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.models.EMIOption
import com.payu.base.models.ImageDetails
import com.payu.base.models.ImageParam
import com.payu.base.models.InternalConfig
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentState
import com.payu.base.models.PaymentType
import com.payu.base.models.calculateEmi.CalculateEmiRequest
import com.payu.base.models.calculateEmi.EmiDetails
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.utils.Utils

/**
 * An EMI bank's screen in its [PaymentState]: what the bank asks before its tenures (a credit card;
 * a debit card and the mobile number registered with the bank; a Bajaj Finserv card number; a card
 * number and the mobile; the mobile and PAN for cardless EMI), the tenure of [emiList] to pay by
 * (the first until another is chosen) with its amounts from the gateway, and the payment.
 */
internal class EmiTenuresViewModel(application: Application, emiList: ArrayList<PaymentOption>, paymentState: PaymentState) :
    CardBaseViewModel(application), OnCalculateEmiListener {
    val emiState = paymentState
    private val apiLayer get() = SdkUiInitializer.apiLayer
    /**
     * A missing or unparseable amount counts as 0.0.
     */
    private val orderAmount: Double get() = apiLayer?.payUPaymentParams?.amount?.toDoubleOrNull() ?: 0.0
    /** The tenures carry their bank's name, logo and codes. */
    private val bank = emiList.firstOrNull()
    /**
     * These states need the bank's mobile check before the tenures open.
     */
    private val needsMobile = paymentState in setOf(
        PaymentState.CardMobileTenureEligibility, PaymentState.CardnumMobileTenureEligibility, PaymentState.MobilePanTenureEligibility
    )
    private val needsPan = paymentState == PaymentState.MobilePanTenureEligibility

    val siSummaryText = MutableLiveData(Utils.getCustomeNoteDetails(PaymentType.EMI, apiLayer?.config?.customNoteDetails))
    /** Whether the bank's check of the mobile number (and PAN) passed. */
    val isVerified = MutableLiveData(false)
    val isPayEnabled: LiveData<Boolean> = payButtonEnabled
    val emiIconDetails = MutableLiveData<ImageDetails?>()
    val footerBankName = MutableLiveData(bank?.bankName)
    val emiSummaryText = MutableLiveData<String?>()
    val processingFeeText = MutableLiveData<String?>()
    /** The chosen tenure's total, for the amount bar. */
    val totalAmount = MutableLiveData<Double?>()
    val calculateEmiRequest = MutableLiveData<CalculateEmiRequest>()
    val overlayClicked = hideToolTipEvent
    val nudgeFromIcon = isSaveCardNudge
    /** Posted for the screen to run [refresh] (the amounts failed) and [handleTenureEvent] (amounts came). */
    val refreshEvent = MutableLiveData<Boolean>()
    val tenureEvent = MutableLiveData<Boolean>()
    /** Posted by [refresh]: the bar goes back to the order amount, the shopper is asked to revisit the tenure. */
    val resetEvent = MutableLiveData<Boolean>()
    val showRevisitMessage = MutableLiveData<Boolean>()
    val isPanFieldFocused = MutableLiveData<Boolean>()

    /** The no-cost EMI offers the amounts were asked with; [calculateEmiFlag] is true once they came. */
    var appliedOfferKeys = ArrayList<String>()
    var calculateEmiFlag = false
    var isBajajCardValid = false
    var bajajCardNumber = ""
    var panNumber = ""
    var isValidPan = false
    val panValidationState: Boolean get() = isValidPan
    private var amounts: Map<String, EmiDetails> = emptyMap()

    init {
        emiOptionList.value = emiList
        (bank as? EMIOption)?.let { selectedEmiOption.value = it.clone() as EMIOption }
        emiSelectionText.value = selectedEmiOption.value?.let(::tenureText)
        mobileNumberLabelText.value = string(R.string.payu_emi_mobile_label, bank?.bankName ?: "")
        // Save card shows only in the credit-card states, and only with a user credential.
        showSaveCardSwitch.value = !apiLayer?.payUPaymentParams?.userCredential.isNullOrEmpty() &&
            (paymentState == PaymentState.CardTenureEligibility || paymentState == PaymentState.CardMobileTenureEligibility)
        // The tenures stay locked until the mobile number passes the check.
        emiTenureDisabled.value = needsMobile
        bank?.let {
            apiLayer?.getImageForPaymentOption(ImageParam(it, false, R.drawable.payu_emi), object : OnFetchImageListener {
                override fun onImageGenerated(imageDetails: ImageDetails) {
                    emiIconDetails.value = imageDetails
                }
            })
        }
        // A chosen no-cost EMI offer has the screen ask the amounts with its key.
        if (InternalConfig.offerInfo?.isNoCostEmi != true) requestAmounts()
    }

    private fun tenureText(option: EMIOption) = string(R.string.payu_emi_tenure, option.months, option.interestRate.toString())

    private fun money(amount: Double) = Utils.formatAmount(amount.toString())

    private fun requestAmounts() {
        // Cleared so handleTenureEvent shows no amounts from an earlier request while this one is
        // pending.
        calculateEmiFlag = false
        calculateEmiRequest.value = CalculateEmiRequest(orderAmount, getCardNumbers(), appliedOfferKeys)
    }

    /**
     * At most one number is typed, so this is a single entry, or an empty list when neither is.
     */
    fun getCardNumbers(): List<String> = listOf(cardNumber + bajajCardNumber).filter { it.isNotEmpty() }

    override fun onCalculateEmiResponse(emiDetails: ArrayList<EmiDetails>) {
        showProgress.value = false
        // Keyed by tenureCode. With duplicate codes, the last entry wins.
        amounts = emiDetails.associateBy { it.tenureCode }
        calculateEmiFlag = true
        emiErrorText.value = null
        // The hint shows only when the amounts were asked with offer keys.
        showEmiHint.value = appliedOfferKeys.isNotEmpty()
        tenureEvent.value = true
    }

    override fun onCalculateEmiError(message: String) {
        showProgress.value = false
        emiErrorText.value = message
        refreshEvent.value = true
    }

    /** The chosen tenure's amounts: per month and interest, its total for the bar, the summary. */
    fun handleTenureEvent() {
        // Nothing changes until the amounts came and one matches the chosen tenure.
        val details = amounts[bankCode(selectedEmiOption.value)]?.takeIf { calculateEmiFlag } ?: return
        emiHelperText.value = string(R.string.payu_emi_details, money(details.emiAmount), money(details.interestCharged))
        showEmiHelperText.value = true
        totalAmount.value = details.totalAmount
        updateSummary()
    }

    /** The offer or the amounts changed: the bar resets, then shows the tenure's amounts once they are known. */
    fun refresh() {
        resetEvent.value = true
        showRevisitMessage.value = true
        handleTenureEvent()
    }

    fun updateSummary() {
        val option = selectedEmiOption.value
        emiSummaryText.value = amounts[bankCode(option)]?.let {
            string(R.string.payu_emi_summary, money(it.emiAmount), it.months, money(it.totalAmount))
        }
        // With no additional charge, the fee text is null.
        processingFeeText.value = option?.additionalCharge?.let { string(R.string.payu_emi_processing_fee, money(it)) }
    }

    /** An offer other than a no-cost EMI one, or none: amounts asked with a no-cost key are asked again without it. */
    @Suppress("UNUSED_PARAMETER")
    fun onOfferChanged(isOfferSelected: Boolean) {
        // With no offer keys applied, the amounts already fit.
        if (appliedOfferKeys.isEmpty()) return
        appliedOfferKeys = ArrayList()
        requestAmounts()
    }

    override fun selectEmiTenure(option: EMIOption) {
        super.selectEmiTenure(option)
        emiSelectionText.value = tenureText(option)
        // Reuses the amounts already fetched; otherwise they are asked again.
        if (calculateEmiFlag) handleTenureEvent() else requestAmounts()
        refreshState(emiState)
    }

    fun dismissNudge() = closeBottomSheet()

    override fun onMobileNumberChanged(mobileNumber: String) {
        super.onMobileNumberChanged(mobileNumber)
        verify()
    }

    /** The handler pushes the prefilled number; leaving an incomplete number shows the error. */
    override fun onMobileNumberFocusChanged(hasFocus: Boolean, mobileNumber: String) {
        if (mobileNumber != this.mobileNumber) onMobileNumberChanged(mobileNumber)
        // An empty number shows no error.
        if (!hasFocus && mobileNumber.isNotEmpty() && !PHONE.matches(mobileNumber))
            verifyErrorText.value = string(R.string.payu_mobile_number_error)
    }

    /** A PAN typed: cardless EMI is checked again with it (only a valid PAN is sent). */
    @Suppress("UNUSED_PARAMETER")
    fun refreshPanValidation(isValid: Boolean) = verify()

    /** The bank's check of the mobile number, with the PAN for cardless EMI; tenures and pay wait for it. */
    private fun verify() {
        // Cleared first so an earlier pass cannot keep pay enabled for new input.
        isVerified.value = false
        isMobileNumberLoading.value = false
        verifyErrorText.value = null
        val phone = mobileNumber
        val pan = panNumber.takeIf { needsPan }
        val option = bank
        // The check runs only with a ten-digit number and, for cardless EMI, a valid PAN.
        // Otherwise the number stays unverified.
        if (needsMobile && option != null && PHONE.matches(phone) && (!needsPan || isValidPan)) {
            isMobileNumberLoading.value = true
            apiLayer?.checkEligibility(option, phone, pan) { offers ->
                if (phone == mobileNumber && pan == panNumber.takeIf { needsPan }) {
                    isMobileNumberLoading.value = false
                    // Null offers means the bank found the shopper not eligible.
                    isVerified.value = offers != null
                    if (offers == null) verifyErrorText.value = string(R.string.payu_emi_not_eligible, option.bankName ?: "")
                    refreshState(emiState)
                }
            }
        }
        // Runs at once, so tenures and pay lock while the check is pending.
        refreshState(emiState)
    }

    /** What [state] asks is complete and the bank's check passed: tenures open, then pay. */
    fun refreshState(state: PaymentState) {
        val details = when (state) {
            PaymentState.CardTenureEligibility, PaymentState.CardMobileTenureEligibility -> isCardNumberValid && isExpiryValid && isCvvValid
            PaymentState.CardnumTenureEligibility -> isBajajCardValid
            PaymentState.CardnumMobileTenureEligibility -> isCardNumberValid
            else -> isValidPan
        }
        // States that need no mobile number count as checked.
        val checked = !needsMobile || isVerified.value == true
        emiTenureDisabled.update(!checked)
        payButtonEnabled.update(details && checked && selectedEmiOption.value != null)
    }

    override fun validateCardDetails() = refreshState(emiState)

    /** Pays by the chosen tenure with the card typed; the states with a mobile number pay with it. */
    override fun makePayment() {
        val option = selectedEmiOption.value?.clone() as? EMIOption ?: return
        // Null when neither number was typed.
        option.cardNumber = (cardNumber + bajajCardNumber).takeIf { it.isNotEmpty() }
        // The expiry and CVV go only with a valid expiry. Bajaj and mobile states pay without
        // them.
        if (isExpiryValid) {
            option.expiryMonth = expiryDigits.take(2)
            option.expiryYear = "20" + expiryDigits.drop(2)
            option.cvv = cvv
        }
        // States that need a mobile number pay through makeWalletPayment with it.
        if (needsMobile) apiLayer?.makeWalletPayment(option, mobileNumber) else apiLayer?.makePayment(option)
    }

    private companion object {
        /**
         * Exactly ten digits.
         */
        val PHONE = Regex("\\d{10}")

        fun bankCode(option: PaymentOption?) = (option?.otherParams as? Map<*, *>)?.get("bankCode") as? String
    }
}
