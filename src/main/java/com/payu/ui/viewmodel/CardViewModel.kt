package com.payu.ui.viewmodel

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import com.payu.base.listeners.OnCalculateEmiListener
import com.payu.base.models.CardBinInfo
import com.payu.base.models.CardOption
import com.payu.base.models.CardScheme
import com.payu.base.models.CardType
import com.payu.base.models.EMIOption
import com.payu.base.models.InternalConfig
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentType
import com.payu.base.models.calculateEmi.CalculateEmiRequest
import com.payu.base.models.calculateEmi.EmiDetails
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.utils.Utils

/**
 * The card screen: a new card ("Cards"), a Sodexo card (name on card), or a saved card completed
 * by the shopper ("GlobalVault": the typed digits plus the saved last four). The BIN's answer brings
 * the offer state, the bank-down warning and, for an EMI-eligible card, the EMI switch whose tenure
 * sheet picks the plan to pay by.
 */
class CardViewModel(application: Application) : CardBaseViewModel(application) {
    /**
     * Null when the SDK has no API layer, so the amount reads as 0.0 and there is no user
     * credential.
     */
    private val params = SdkUiInitializer.apiLayer?.payUPaymentParams

    /** "Cards", "Sodexo", "GlobalVault" or "EMI": where the screen was opened from. */
    var initiatedFor: String? = null
        set(value) {
            field = value
            // The save-card switch needs a user credential, and never shows for a vault card.
            showSaveCardSwitch.value = !params?.userCredential.isNullOrEmpty() && value != GLOBAL_VAULT
        }
    val showNameOnCard = MutableLiveData<Boolean>()
    val customNote = MutableLiveData<String?>()
    val showGlobalVaultCard = MutableLiveData<Boolean>()
    val showConsentText = MutableLiveData(params?.payUSIParams != null)

    /** The card typed in; Sodexo pays with the merchant's Sodexo option, EMI with the chosen tenure. */
    val cardOption: CardOption? = CardOption().apply { paymentType = PaymentType.CARD }
    /**
     * Null when the merchant has no Sodexo mode. The Sodexo payment then falls back to the plain
     * card option.
     */
    val sodexoCardOption: CardOption? = modeOptions(PaymentType.SODEXO)?.firstOrNull()?.let {
        CardOption().apply {
            paymentType = PaymentType.SODEXO
            otherParams = it.otherParams
        }
    }
    val emiOption: EMIOption? get() = selectedEmiOption.value
    var isEmiSwitchChecked = false
        set(value) {
            field = value
            // Switching on re-posts the chosen tenure so the summary source runs again and fetches
            // its amounts. Switching off puts the total back to the order amount.
            if (value) selectedEmiOption.value = emiOption else totalAmount.value = orderAmount
            validateCardDetails()
        }
    var isNameOnCardValid = false
    var isBankDown = false
    /** Whether offers may apply to the card's type (credit or debit). */
    var isCardOffer: Boolean? = null
    private var emiBank: PaymentOption? = null

    val cardNumberSeparator = listOf(' ')
    /** The typed part of a vault card: the number less its last four digits, grouped by fours. */
    val gvCardNumberLength = MutableLiveData(14)
    val cardType = MutableLiveData<CardType?>()
    val cardCategory = MutableLiveData<String?>()
    val bankDown = MutableLiveData<Boolean?>()
    val paymentOptionError = MutableLiveData<Boolean>()
    val showEmiSwitch = MutableLiveData<Boolean>()
    val showEmiTenures = MutableLiveData<Boolean>()
    val nameOnCardFocused = MutableLiveData<Boolean>()
    val offerTextColor = MutableLiveData<Int?>()
    /** The offer's discount on this card and the amount the card pays (an EMI plan's total once chosen). */
    val discountAmount = MutableLiveData<Double?>()
    val totalAmount = MutableLiveData<Double?>()

    val offerLabel = offerMessage
    val offerError = cardNumberError
    val cardNumberEnabled: LiveData<Boolean> = Transformations.map(disableCardNumber) { !it }
    val highlightCardNumber = cardNumberComplete
    val requestCvvFocus = focusCvv
    val clearCvvFocus = releaseCvvFocus
    val showTransparentView = showOverlay
    val dismissToolTip = hideToolTipEvent
    val emiTenures: LiveData<ArrayList<PaymentOption>> = emiOptionList
    val selectInstallmentText = emiSelectionText
    val emiInterestText = emiHelperText
    val showEmiInterest = showEmiHelperText
    val emiInstallmentFocused = emiTenureFocused

    /** The chosen tenure's summary; while observed, a choice fetches its monthly amount and total. */
    val installmentSummary: LiveData<String?> = MediatorLiveData<String?>().apply {
        // Runs on every post of the selected tenure while observed. A null tenure clears the
        // summary, and pay is re-checked either way.
        addSource(selectedEmiOption) { option -> value = option?.let(::onTenureChosen); validateCardDetails() }
    }

    /**
     * A missing or unparseable amount counts as 0.0.
     */
    private val orderAmount: Double get() = params?.amount?.toDoubleOrNull() ?: 0.0

    private fun modeOptions(type: PaymentType) =
        SdkUiInitializer.apiLayer?.checkoutOptions?.paymentModes?.firstOrNull { it.type == type }?.options

    /** Sodexo takes Sodexo cards; a card, the schemes the merchant takes (any when none are listed). */
    private fun accepts(scheme: CardScheme?): Boolean =
        if (initiatedFor == SODEXO) scheme == CardScheme.SODEXO
        else modeOptions(PaymentType.CARD)?.any { (it as? CardOption)?.cardBinInfo?.cardScheme == scheme } != false

    override fun onCardBinInfo(cardBinInfo: CardBinInfo?, issuingBank: String?, isBankDown: Boolean, emiBank: PaymentOption?) {
        // Set before updateCardOffer, which reads the BIN info from cardOption.
        cardOption?.cardBinInfo = cardBinInfo
        this.emiBank = emiBank
        cardType.value = cardBinInfo?.cardType
        cardCategory.value = cardBinInfo?.cardCategory
        updateCardOffer()
        super.onCardBinInfo(cardBinInfo, issuingBank, isBankDown, emiBank)
        if (cardBin != null && !accepts(cardBinInfo?.cardScheme)) paymentOptionError.value = true
        // Throws if cardNumberLength is unset. For example, a length of 19 gives 14, the initial
        // value, and AMEX gets one more.
        gvCardNumberLength.value = (cardNumberLength.value!! - 5).let { if (cardBinInfo?.cardScheme == CardScheme.AMEX) it + 1 else it }
        bankDown.value = isBankDown
        // No EMI switch for Sodexo, or when the BIN brought no EMI bank.
        showEmiSwitch.update(emiBank != null && initiatedFor != SODEXO)
    }

    /** The chosen offer on this card: its title when it may apply, else an error; then the amounts. */
    fun updateCardOffer() {
        val offer = InternalConfig.offerInfo
        val binInfo = cardOption?.cardBinInfo
        // Set from the card type alone, whether or not an offer is chosen.
        isCardOffer = Utils.getCategoryForOffer(binInfo?.cardType?.name) != null
        if (offer != null && binInfo != null) {
            if (isCardOffer == true) offerLabel.value = offer.title else offerError.value = string(R.string.payu_offer_not_applicable)
        }
        // A cashback offer takes nothing off the amount, so it shows no discount.
        discountAmount.value = offer?.takeIf { isCardOffer == true && it.offerType != "CASHBACK" }?.discountDetailsOfOffers?.discount
        // A new BIN puts the total back to the order amount, dropping any earlier EMI total.
        if (binInfo != null) totalAmount.value = orderAmount
        if (offer == null) offerLabel.update(null)
    }

    override fun validateCardDetails() {
        // An EMI switch that is on needs a tenure, and the name counts only when its field shows.
        payButtonEnabled.update(
            isCardNumberValid && isExpiryValid && isCvvValid && accepts(binInfo?.cardScheme) &&
                (showNameOnCard.value != true || isNameOnCardValid) && (!isEmiSwitchChecked || emiOption != null)
        )
    }

    fun showExpiryToolTip() = onExpiryToolTipClicked()

    fun showCvvToolTip() = onCvvToolTipClicked()

    fun loadEmiTenures() {
        emiTenureFocused.value = true
        // A card with no EMI bank gets an empty tenure list.
        emiOptionList.value = emiBank?.optionList ?: ArrayList()
    }

    private fun onTenureChosen(option: EMIOption): String {
        // Matched against each answer's tenureCode to pick this tenure's amounts.
        val bankCode = (option.otherParams as? Map<*, *>)?.get("bankCode")
        showProgress.value = true
        SdkUiInitializer.apiLayer?.calculateEmiApi(CalculateEmiRequest(orderAmount), object : OnCalculateEmiListener {
            override fun onCalculateEmiResponse(emiDetails: ArrayList<EmiDetails>) {
                showProgress.value = false
                // When no entry matches, the helper text and the total stay as they were.
                emiDetails.firstOrNull { it.tenureCode == bankCode }?.let {
                    emiHelperText.value = string(
                        R.string.payu_emi_details, Utils.formatAmount(it.emiAmount.toString()), Utils.formatAmount(it.interestCharged.toString())
                    )
                    showEmiHelperText.value = true
                    totalAmount.value = it.totalAmount
                }
            }

            override fun onCalculateEmiError(message: String) {
                showProgress.value = false
                emiHelperText.value = message
                showEmiHelperText.value = true
            }
        })
        // The summary comes back at once, before the amounts arrive.
        return string(R.string.payu_emi_tenure, option.months, option.interestRate.toString()).also { emiSelectionText.value = it }
    }

    /** Pays by the chosen EMI plan when the switch is on, by Sodexo in Sodexo mode, else by the card. */
    override fun makePayment() {
        val card = cardOption ?: return
        // The card fields are written to the clone, not to the option held by selectedEmiOption.
        val emi = emiOption?.takeIf { isEmiSwitchChecked }?.clone() as EMIOption?
        val option = emi ?: sodexoCardOption?.takeIf { initiatedFor == SODEXO } ?: card
        option.apply {
            cardNumber = this@CardViewModel.cardNumber
            // expiryDigits is MMYY, so "0527" gives month "05" and year "2027".
            expiryMonth = expiryDigits.take(2)
            expiryYear = "20" + expiryDigits.drop(2)
            cvv = this@CardViewModel.cvv
            // Name and BIN always come from the card typed in. The option keeps its own BIN only
            // when the card has none.
            nameOnCard = card.nameOnCard
            cardBinInfo = card.cardBinInfo ?: cardBinInfo
        }
        SdkUiInitializer.apiLayer?.makePayment(option)
    }

    companion object {
        private const val SODEXO = "Sodexo"
        private const val GLOBAL_VAULT = "GlobalVault"
    }
}
