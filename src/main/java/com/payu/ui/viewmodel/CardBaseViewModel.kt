package com.payu.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.payu.base.listeners.OnCardBinInfoListener
import com.payu.base.models.CardBinInfo
import com.payu.base.models.CardScheme
import com.payu.base.models.EMIOption
import com.payu.base.models.PaymentOption
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.models.ToolTipModel
import com.payu.ui.model.utils.Utils

/**
 * A card form's state and rules, shared by the card screen and the EMI screens: the card number
 * (BIN lookup through the engine, length by scheme, Luhn check), expiry, CVV, their focus, errors
 * and tooltips, the EMI tenure sheet and the save-card nudge. Errors show once a field is complete
 * or loses focus.
 */
abstract class CardBaseViewModel(application: Application) : AndroidViewModel(application) {
    val cardNumberLabelText = MutableLiveData(string(R.string.payu_card_number))
    /** The card number's error (shared with the offer messages below the field); null clears it. */
    val cardNumberError = MutableLiveData<String?>()
    val offerMessage = MutableLiveData<String?>()
    val disableCardNumber = MutableLiveData(false)
    val cardScheme = MutableLiveData<CardScheme?>()
    val cardNumberFocused = MutableLiveData<Boolean>()
    /** True once the number has its scheme's length and is valid. */
    val cardNumberComplete = MutableLiveData<Boolean>()
    /** Field lengths as typed, separators included: the number's by scheme, the CVV's (4 for Amex). */
    val cardNumberLength = MutableLiveData(formattedLength(19, null))
    val cvvLength = MutableLiveData(4)
    val expiryError = MutableLiveData<String?>()
    val cvvError = MutableLiveData<String?>()
    /** Posted for a month outside 01..12. */
    val clearExpiry = MutableLiveData<Boolean>()
    val disableExpiryCvv = MutableLiveData(false)
    val expiryFocused = MutableLiveData<Boolean>()
    val cvvFocused = MutableLiveData<Boolean>()
    val focusCvv = MutableLiveData<Boolean>()
    val releaseCvvFocus = MutableLiveData<Boolean>()
    val expiryToolTip = MutableLiveData<ToolTipModel?>()
    val cvvToolTip = MutableLiveData<ToolTipModel?>()
    val hideToolTipEvent = MutableLiveData<Boolean>()
    /** The overlay behind a tooltip; a tap on it closes both. */
    val showOverlay = MutableLiveData<Boolean>()
    val payButtonEnabled = MutableLiveData(false)
    val hideKeyboard = MutableLiveData<Boolean>()
    val showProgress = MutableLiveData<Boolean>()
    val showSaveCardSwitch = MutableLiveData<Boolean>()
    /** The bottom sheet to open (a layout); [bottomSheetLayoutId] is opened by [showBottomSheet]. */
    val bottomSheetLayout = MutableLiveData<Int>()
    val bottomSheetLayoutId = MutableLiveData<Int>()
    val dismissBottomSheet = MutableLiveData<Boolean>()
    /** Whether the save-card sheet was opened from its icon (only Back) rather than by paying. */
    val isSaveCardNudge = MutableLiveData<Boolean>()
    /** The tenures of the tenure sheet, and the one chosen there. */
    val emiOptionList = MutableLiveData<ArrayList<PaymentOption>>()
    val selectedEmiOption = MutableLiveData<EMIOption?>()
    val emiTenureFocused = MutableLiveData<Boolean>()
    val emiSelectionText = MutableLiveData<String?>()
    val emiHelperText = MutableLiveData<String?>()
    val showEmiHelperText = MutableLiveData<Boolean>()
    /** The EMI screens' tenure field: closed until the bank's checks pass, its no-cost hint, the amounts' error. */
    val emiTenureDisabled = MutableLiveData(false)
    /**
     * This is the same LiveData as emiSelectionText under another name.
     */
    val emiTenureText: LiveData<String?> = emiSelectionText
    val showEmiHint = MutableLiveData<Boolean>()
    val emiErrorText = MutableLiveData<String?>()
    /** The EMI screens' mobile number (checked with the bank, the check's error) and PAN fields. */
    val isMobileNumberLoading = MutableLiveData(false)
    val mobileNumberLabelText = MutableLiveData<String?>(string(R.string.payu_mobile_number))
    val verifyErrorText = MutableLiveData<String?>()
    val isPanFieldDisabled = MutableLiveData(false)
    val panErrorText = MutableLiveData<String?>()
    val panStrokeColor = MutableLiveData<Int?>()
    var mobileNumber = ""
    /** Set once expiry or CVV took focus: an offer message no longer pulls focus back to the number. */
    var isFocusHandled = false

    /** The whole number without spaces, as the screen hands it on (in vault mode: the typed digits and the saved last four). */
    var cardNumber = ""
        protected set
    protected var expiry = ""
    protected var cvv = ""
    /** The BIN looked up last, and what the gateway said of it. */
    protected var cardBin: String? = null
    protected var binInfo: CardBinInfo? = null

    protected val isCardNumberValid: Boolean
        get() = binInfo?.cardScheme?.let { cardNumber.length == digits(it) && luhn(cardNumber) } == true
    /** The expiry's digits, "MMYY", typed as MM/YY (or filled at once, as by the scanner). */
    protected val expiryDigits: String
        get() = expiry.replace("/", "")
    protected val isExpiryValid: Boolean
        get() = expiryDigits.length == 4 && Utils.isValidExpiry(expiryDigits)
    protected val isCvvValid: Boolean
        get() = cvv.length == cvvLength.value

    protected fun string(id: Int, vararg args: Any): String = getApplication<Application>().getString(id, *args)

    /** Sets [value] only when it differs, so observers redraw only on a change. */
    protected fun <T> MutableLiveData<T>.update(value: T) {
        if (this.value != value) this.value = value
    }

    /** A new BIN (the first six digits) is looked up through the engine; a shorter number has none. */
    open fun onCardNumberChanged(cardNumber: String) {
        // Spaces typed as separators are stripped, so length checks count digits only.
        this.cardNumber = cardNumber.replace(" ", "")
        // Fewer than six digits give no BIN.
        val bin = this.cardNumber.take(6).takeIf { it.length == 6 }
        // Only a changed BIN is looked up, not every keystroke.
        if (bin != cardBin) {
            cardBin = bin
            // Label, lengths and scheme go back to their defaults until the new answer comes.
            onCardBinInfo(null, null, false, null)
            if (bin != null) SdkUiInitializer.apiLayer?.lookupCardBin(bin, object : OnCardBinInfoListener {
                override fun onCardBinInfo(cardBinInfo: CardBinInfo?, issuingBank: String?, isBankDown: Boolean, emiBank: PaymentOption?) {
                    // An answer for a BIN that is no longer current is dropped, so a late reply
                    // cannot overwrite a newer one.
                    if (bin == cardBin) this@CardBaseViewModel.onCardBinInfo(cardBinInfo, issuingBank, isBankDown, emiBank)
                }
            })
        }
        // Each edit clears the error; checkCardNumber sets it again if it still applies.
        cardNumberError.update(null)
        checkCardNumber(false)
    }

    /** The BIN's answer (all null while none): label, lengths and scheme follow it. */
    protected open fun onCardBinInfo(cardBinInfo: CardBinInfo?, issuingBank: String?, isBankDown: Boolean, emiBank: PaymentOption?) {
        binInfo = cardBinInfo
        val scheme = cardBinInfo?.cardScheme
        cardNumberLabelText.value = issuingBank ?: string(R.string.payu_card_number)
        // For example, a 16-digit scheme gives 16 + 15/4 = 19 characters, Amex gives 15 + 2 = 17,
        // and no scheme gives 19 + 18/4 = 23.
        cardNumberLength.value = formattedLength(scheme?.let(::digits) ?: 19, scheme)
        cvvLength.value = if (scheme == null || scheme == CardScheme.AMEX) 4 else 3
        cardScheme.value = scheme
        checkCardNumber(false)
    }

    /** A complete number is marked complete or invalid; on blur an incomplete one is invalid too. */
    private fun checkCardNumber(onBlur: Boolean) {
        // A number at or over the scheme's length counts as complete; an over-long one then fails
        // validity and shows the error.
        val complete = binInfo?.cardScheme?.let { cardNumber.length >= digits(it) } == true
        if (complete && isCardNumberValid) cardNumberComplete.value = true
        else if (complete || onBlur && cardNumber.isNotEmpty() && (cardBin == null || binInfo != null))
            cardNumberError.value = string(R.string.payu_invalid_card_number)
        validateCardDetails()
    }

    open fun onCardNumberFocusChanged(hasFocus: Boolean) {
        cardNumberFocused.value = hasFocus
        if (!hasFocus) checkCardNumber(true)
    }

    /** A complete valid expiry moves focus to CVV. */
    open fun onExpiryChanged(expiry: String) {
        this.expiry = expiry
        // A month outside 1..12 (e.g. "13", "00" or non-digits) asks the view to clear the field
        // and skips validation.
        if (expiry.length >= 2 && expiry.take(2).toIntOrNull() !in 1..12) {
            clearExpiry.value = true
            return
        }
        // While typing, only a full four-digit expiry that fails the date check is an error.
        expiryError.update(if (expiryDigits.length == 4 && !isExpiryValid) string(R.string.payu_invalid_expiry) else null)
        // This is posted on every change that leaves a valid expiry.
        if (isExpiryValid) focusCvv.value = true
        validateCardDetails()
    }

    /** A CVV of the scheme's length releases the field (and the keyboard). */
    open fun onCvvChanged(cvv: String) {
        this.cvv = cvv
        cvvError.update(null)
        // This is posted on every change while the CVV has its full length.
        if (isCvvValid) releaseCvvFocus.value = true
        validateCardDetails()
    }

    fun onExpiryFocusChanged(hasFocus: Boolean) {
        expiryFocused.value = hasFocus
        // This is sticky: once either field has had focus, it stays true.
        isFocusHandled = isFocusHandled || hasFocus
        if (!hasFocus && expiry.isNotEmpty() && !isExpiryValid) expiryError.update(string(R.string.payu_invalid_expiry))
    }

    fun onCvvFocusChanged(hasFocus: Boolean) {
        cvvFocused.value = hasFocus
        isFocusHandled = isFocusHandled || hasFocus
        if (!hasFocus && cvv.isNotEmpty() && !isCvvValid) cvvError.update(string(R.string.payu_invalid_cvv))
    }

    /** The expiry/CVV pair took or lost focus; its handler does not say which field, so both follow. */
    fun onExpiryCvvFocusChanged(hasFocus: Boolean) {
        expiryFocused.value = hasFocus
        cvvFocused.value = hasFocus
    }

    /** Leaving the pair shows the error of an incomplete expiry or CVV. */
    fun updateFocusState(hasFocus: Boolean) {
        isFocusHandled = isFocusHandled || hasFocus
        if (hasFocus) return
        if (expiry.isNotEmpty() && !isExpiryValid) expiryError.update(string(R.string.payu_invalid_expiry))
        if (cvv.isNotEmpty() && !isCvvValid) cvvError.update(string(R.string.payu_invalid_cvv))
    }

    open fun onMobileNumberChanged(mobileNumber: String) {
        this.mobileNumber = mobileNumber
    }

    open fun onMobileNumberFocusChanged(hasFocus: Boolean, mobileNumber: String) = onMobileNumberChanged(mobileNumber)

    fun onExpiryToolTipClicked() {
        expiryToolTip.value = ToolTipModel(text = string(R.string.payu_expiry_tooltip))
        showOverlay.value = true
    }

    fun onCvvToolTipClicked() {
        cvvToolTip.value = ToolTipModel(image = R.drawable.payu_cards_placeholder)
        showOverlay.value = true
    }

    /** Pay is enabled once number, expiry and CVV are valid. */
    open fun validateCardDetails() {
        // This re-runs after every field change; update posts only when the result flips.
        payButtonEnabled.update(isCardNumberValid && isExpiryValid && isCvvValid)
    }

    fun showBottomSheet() {
        bottomSheetLayout.value = bottomSheetLayoutId.value
    }

    /** Paying without saving the card first asks to save it. */
    fun showSaveCardNudge() {
        hideKeyboard.value = true
        isSaveCardNudge.value = false
        bottomSheetLayout.value = R.layout.save_card_nudge_bottomsheet
    }

    fun closeBottomSheet() {
        dismissBottomSheet.value = true
    }

    /** A tenure tapped in the tenure sheet becomes the selected EMI option and the sheet closes. */
    open fun selectEmiTenure(option: EMIOption) {
        selectedEmiOption.value = option
        dismissBottomSheet.value = true
    }

    abstract fun makePayment()

    companion object {
        // These are card number lengths by scheme; any other scheme is taken as 16 digits.
        fun digits(scheme: CardScheme): Int = when (scheme) {
            CardScheme.AMEX -> 15
            CardScheme.DINR -> 14
            CardScheme.MAES -> 19
            else -> 16
        }

        /** [digits] digits as grouped: Amex 4-6-5, others by fours. */
        fun formattedLength(digits: Int, scheme: CardScheme?): Int = digits + if (scheme == CardScheme.AMEX) 2 else (digits - 1) / 4

        // Every second digit from the right is doubled and a two-digit result's digits are summed
        // (7 → 14 → 5). For example, 4111111111111111 sums to 30 and passes. Input must be digits
        // only; an empty string passes, so callers check length first.
        fun luhn(number: String): Boolean = number.reversed().mapIndexed { i, c ->
            (c - '0').let { if (i % 2 == 1) (it * 2).let { d -> d / 10 + d % 10 } else it }
        }.sum() % 10 == 0
    }
}
