package com.payu.ui.viewmodel

import android.app.Application
import android.view.ViewGroup
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.models.BankAccountDetails
import com.payu.base.models.EMIOption
import com.payu.base.models.ImageDetails
import com.payu.base.models.ImageParam
import com.payu.base.models.OfferInfo
import com.payu.base.models.PaymentModel
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentType
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.utils.Utils

/**
 * The bank-list screen (a payment type's banks, wallets, UPI apps or EMI plans, from "paymentType"
 * and "allBanksList"; or the offers, from "offersList") and the bank-account form of an e-NACH
 * mandate (from "paymentModel"). Stroke values: a String means the merchant's primary colour, an
 * Int is a colour resource.
 */
@Suppress("UNCHECKED_CAST")
class NetBankingViewModel(val application: Application, params: Map<String, Any>) : ViewModel() {
    /**
     * Each key is optional. A missing or mistyped value reads as null.
     */
    private val paymentType = params["paymentType"] as? PaymentType
    val paymentOptions = params["allBanksList"] as? ArrayList<PaymentOption>
    /**
     * Popular banks show only for net banking, and only when the list has any.
     */
    private val hasTopBanks = paymentType == PaymentType.NB && Utils.getTopBankList().isNotEmpty()
    private val offers = params["offersList"] as? ArrayList<OfferInfo>

    /** An EMI type's banks are one level below the payment types' lists. */
    val isL3 = paymentOptions?.any { (it as? EMIOption)?.isBankOption == true } == true

    val searchText = MutableLiveData<String?>()
    val searchIconified = MutableLiveData<Boolean>()
    val hideKeyboard = MutableLiveData<Boolean>()
    val searchHintDrawable = MutableLiveData<Boolean>()
    val searchWidth = MutableLiveData<Int?>()
    val resetBankSelection = MutableLiveData<Boolean>()
    val searchCloseVisible = MutableLiveData<Boolean>()
    val allBanksTitleVisible = MutableLiveData<Boolean>()
    val searchQuery = MutableLiveData<String?>()
    val searchIconVisible = MutableLiveData(true)
    /**
     * An offers list takes the title ahead of the payment type.
     */
    val allBanksTitle = MutableLiveData(application.getString(when {
        offers != null -> R.string.payu_offer_s
        paymentType == PaymentType.WALLET -> R.string.payu_all_wallets
        paymentType == PaymentType.UPI -> R.string.payu_upi_apps
        else -> R.string.payu_all_banks
    }))
    val focusSearch = MutableLiveData<Boolean>()
    val upiSectionVisible = MutableLiveData<Boolean>()
    val savedOptionDetailsVisible = MutableLiveData<Boolean>()
    val offerTextVisible = MutableLiveData<Boolean>()
    val currencySectionVisible = MutableLiveData(false)
    val banksList = MutableLiveData<ArrayList<PaymentOption>?>()
    val offerDetailsList = MutableLiveData(offers)
    /** Inverted: true hides. The few UPI apps need no search. */
    val searchViewVisible = MutableLiveData(paymentType == PaymentType.UPI)
    val searchViewLayoutVisible = MutableLiveData(false)
    /**
     * The summary shows only for an e-NACH payment.
     */
    val siSummaryTitle = MutableLiveData(if (Utils.isEnachPayment(paymentType)) siSummary() else null)
    val topBanksVisible = MutableLiveData<Boolean?>(hasTopBanks)

    /** A query filters the list; the popular banks show only while there is none. */
    fun onSearchTextChanged(text: String?) {
        searchQuery.value = text
        searchCloseVisible.value = !text.isNullOrEmpty()
        // Without popular banks, clearing the query keeps them hidden.
        topBanksVisible.value = hasTopBanks && text.isNullOrEmpty()
    }

    /** Back to the collapsed search beside the list's title. */
    fun resetSearchState() {
        searchIconified.value = true
        searchCloseVisible.value = false
        searchWidth.value = ViewGroup.LayoutParams.WRAP_CONTENT
        allBanksTitleVisible.value = true
        topBanksVisible.value = hasTopBanks
    }

    private fun siSummary() = SdkUiInitializer.apiLayer?.payUPaymentParams?.payUSIParams?.let {
        application.getString(R.string.payu_si_summary, Utils.formatAmount(it.billingAmount), it.billingCycle?.lowercase())
    }

    // The e-NACH bank-account form.
    private val paymentModel = params["paymentModel"] as? PaymentModel
    private var accountNumber = ""
    private var ifscCode = ""
    private var accountType: String? = null
    var accountHolderNameValid = false
    var ifscValid = false
    var selectedPaymentMode: String? = null

    val bankImageData = MutableLiveData<ImageDetails?>()
    val keyboardVisibleData = MutableLiveData<Boolean>()
    val accountNumberStrokeData = MutableLiveData<Any?>()
    val verificationModeSheetData = MutableLiveData<Int>()
    val accountTypeSheetData = MutableLiveData<Int>()
    val payButtonEnabledData = MutableLiveData(false)
    val dismissSheetData = MutableLiveData<Boolean>()
    val consentTextVisibleData = MutableLiveData(paymentModel != null)
    val minLengthErrorData = MutableLiveData(false)
    val accountHolderStrokeData = MutableLiveData<Any?>()
    val ifscStrokeData = MutableLiveData<Any?>()
    val accountTypeStrokeData = MutableLiveData<Any?>()
    val verificationStrokeData = MutableLiveData<Any?>()
    val progressData = MutableLiveData(false)
    val ifscErrorData = MutableLiveData<String?>()
    val ifscHintData = MutableLiveData<String?>()
    val accountNumberLabelData = MutableLiveData(application.getString(R.string.payu_bank_account_number, paymentModel?.paymentOption?.bankName.orEmpty()))
    val siSummaryData = MutableLiveData(siSummary())
    val verificationModeTextData = MutableLiveData<String?>()
    val verificationModeVisibleData = MutableLiveData(paymentModel != null)

    init {
        paymentModel?.paymentOption?.let { option ->
            SdkUiInitializer.apiLayer?.getImageForPaymentOption(ImageParam(option, false, R.drawable.payu_cards_placeholder),
                object : OnFetchImageListener {
                    // postValue may be called from any thread.
                    override fun onImageGenerated(result: ImageDetails) = bankImageData.postValue(result)
                })
        }
    }

    /** A field's stroke: the primary colour while focused, else grey when valid and red when not. */
    private fun stroke(focused: Boolean, valid: Boolean): Any = when {
        // A String holds the merchant's colour. When it is blank, the SDK's primary colour
        // resource is used.
        focused -> SdkUiInitializer.apiLayer?.config?.primaryColor.takeUnless { it.isNullOrEmpty() } ?: R.color.one_payu_colorPrimary
        valid -> R.color.payu_color_338f9dbd
        else -> R.color.payu_color_de350b
    }

    /**
     * For example, "12345678" fails and "123456789" passes.
     */
    private val accountNumberValid get() = accountNumber.length >= MIN_ACCOUNT_NUMBER_LENGTH

    fun onAccountNumberFocusChanged(hasFocus: Boolean) {
        if (hasFocus) keyboardVisibleData.value = true
        accountNumberStrokeData.value = stroke(hasFocus, accountNumberValid)
    }

    /** The minimum-length error shows once the field is left with a short number. */
    fun onAccountNumberChanged(number: String?, hasFocus: Boolean) {
        accountNumber = number.orEmpty()
        accountNumberStrokeData.value = stroke(hasFocus, accountNumberValid)
        // The error stays hidden while typing and when the field is empty.
        minLengthErrorData.value = !hasFocus && accountNumber.isNotEmpty() && !accountNumberValid
    }

    fun onAccountHolderChanged(name: String?) {
        accountHolderNameValid = Utils.isValidNameOnCard(name.orEmpty())
    }

    /** A code of the IFSC shape is looked up: its bank shows as a hint, an unknown code as the error. */
    fun onIfscChanged(code: String) {
        // An unchanged code is not looked up again.
        if (code == ifscCode) return
        ifscCode = code
        // Invalid until a lookup answers for this exact code.
        ifscValid = false
        ifscErrorData.value = null
        // Four capital letters, a zero, then six letters or digits, e.g. "ABCD0123456". Any other
        // shape is never looked up.
        if (!IFSC.matches(code)) return
        progressData.value = true
        SdkUiInitializer.apiLayer?.fetchIfscDetails(code) { details ->
            if (code != ifscCode) return@fetchIfscDetails
            progressData.value = false
            ifscValid = details != null
            // Shows "bank, branch", or just the bank when the branch is empty.
            if (details != null) ifscHintData.value = listOfNotNull(details.bank, details.branch?.takeIf(String::isNotEmpty)).joinToString(", ")
            else {
                ifscErrorData.value = application.getString(R.string.payu_invalid_ifsc_code)
                ifscStrokeData.value = R.color.payu_color_de350b
            }
            onInputUpdated()
        }
    }

    fun onAccountTypeChanged(type: String?) {
        accountType = type
    }

    fun setAccountTypeSheetOpen(open: Boolean) {
        // Once closed, the sheet's stroke is always the valid grey.
        accountTypeStrokeData.value = stroke(open, true)
    }

    fun setVerificationSheetOpen(open: Boolean) {
        verificationStrokeData.value = stroke(open, true)
    }

    /** [mode] "NET_BANKING" or "DEBIT_CARD": how the shopper verifies the mandate. */
    fun selectPaymentMode(mode: String) {
        selectedPaymentMode = mode
        // Any mode other than "NET_BANKING" is labelled as a debit card.
        verificationModeTextData.value = application.getString(if (mode == "NET_BANKING") R.string.payu_net_banking else R.string.payu_debit_card)
        refreshState()
    }

    /** Closes the open sheet and re-checks the form. */
    fun refreshState() {
        dismissSheetData.value = true
        onInputUpdated()
    }

    /** Pay is enabled once every field holds a valid value. */
    fun onInputUpdated() {
        // A verification mode is required only while its row is visible.
        payButtonEnabledData.value = accountNumberValid && accountHolderNameValid && ifscValid && accountType != null &&
            (verificationModeVisibleData.value != true || selectedPaymentMode != null)
    }

    fun submitDetails(holderName: String, accountNumber: String, ifsc: String, accountType: String) {
        // Nothing is sent without a payment model. The fields come from the caller, not from those
        // held here.
        val option = paymentModel?.paymentOption ?: return
        SdkUiInitializer.apiLayer?.submitMandate(option, BankAccountDetails(holderName, accountNumber, ifsc, accountType, selectedPaymentMode))
    }

    companion object {
        private const val MIN_ACCOUNT_NUMBER_LENGTH = 9
        private val IFSC = Regex("[A-Z]{4}0[A-Z0-9]{6}")
    }
}
