package com.payu.ui.viewmodel

import android.app.Application
import android.text.InputType
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.models.ImageDetails
import com.payu.base.models.ImageParam
import com.payu.base.models.PaymentModel
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentState
import com.payu.base.models.UPIOption
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.utils.Utils

/**
 * The wallet screen of [paymentModel]: a wallet that pays with the shopper's phone number (the
 * gateway checks the number has an account there, and lists the wallet's offers for it), or UPI
 * collect, where the same field takes a UPI id the gateway validates. Pay opens once verified.
 * Stroke values: a String means the merchant's primary colour, an Int is a colour resource.
 */
class WalletViewModel(private val application: Application, paymentModel: PaymentModel) : ViewModel() {
    val paymentOption: PaymentOption? = paymentModel.paymentOption
    /** UPI collect (a VPA to type, or a saved one); otherwise a phone number. */
    private val isVpa = paymentModel.paymentFlowState?.paymentState.let { it == PaymentState.VPAEligibility || it == null && paymentOption is UPIOption }
    private val apiLayer get() = SdkUiInitializer.apiLayer
    /**
     * The phone field keeps only the last 10 digits, so "+91 98765-43210" prefills as
     * "9876543210". VPA mode starts from the option's saved VPA instead.
     */
    private var input = (if (isVpa) (paymentOption as? UPIOption)?.vpa else apiLayer?.payUPaymentParams?.phone?.filter(Char::isDigit)?.takeLast(PHONE_LENGTH)).orEmpty()
    private var verified = false
    private var focused = false

    var skipPhoneHint = isVpa
    var isHintSelected = false

    val phoneNumber = MutableLiveData<String?>(input)
    val walletName = MutableLiveData(paymentOption?.bankName)
    val footerWalletName = MutableLiveData(application.getString(R.string.payu_wallet_footer, paymentOption?.bankName.orEmpty()))
    val isWalletFooterVisible = MutableLiveData(!isVpa)
    val phoneNumberLabel = MutableLiveData(application.getString(if (isVpa) R.string.payu_upi_id else R.string.payu_phone_number))
    val phoneInputType = MutableLiveData(if (isVpa) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS else InputType.TYPE_CLASS_PHONE)
    val phoneMaxLength = MutableLiveData(if (isVpa) VPA_MAX_LENGTH else PHONE_LENGTH)
    val walletImage = MutableLiveData<ImageDetails>()
    val isPayButtonEnabled = MutableLiveData(false)
    /**
     * A valid prefilled number or VPA can be verified straight away, without typing.
     */
    val isVerifyButtonEnabled = MutableLiveData(isValid(input))
    val isVerifyButtonVisible = MutableLiveData(true)
    val isVerifyProgressVisible = MutableLiveData(false)
    val isVerifiedIconVisible = MutableLiveData(false)
    val verifiedText = MutableLiveData<String?>()
    val verifiedTextColor = MutableLiveData<Int>()
    val isVerifiedTextVisible = MutableLiveData(false)
    val shakeVerifiedText = MutableLiveData<Boolean>()
    val phoneStrokeColor = MutableLiveData<Any?>()
    val showPhoneHint = MutableLiveData<Boolean>()
    val hideKeyboard = MutableLiveData<Boolean>()
    val updatedPhoneNumber = MutableLiveData<String>()
    val phoneCursorPosition = MutableLiveData<Int>()
    val isGpayMessageVisible = MutableLiveData(false)
    /** The merchant's note for this payment type. */
    val consentText = MutableLiveData(paymentOption?.paymentType?.let { Utils.getCustomeNoteDetails(it, apiLayer?.config?.customNoteDetails) })
    /**
     * This is set once from the note at construction, so later changes to consentText do not show
     * or hide it.
     */
    val isConsentTextVisible: LiveData<Boolean> = MutableLiveData(consentText.value != null)
    val consentTextColor = MutableLiveData(R.color.payu_color_0d1b2e)
    val siSummaryTitle = MutableLiveData<String?>()
    val showPaymentOptionError = MutableLiveData<Boolean>()

    /** The wallet's offers for the verified number, shown as chips. */
    val offerNames = ArrayList<String>()
    /**
     * This is the same list as offerNames, not a snapshot, so it changes whenever a verification
     * refills offerNames.
     */
    val updatedOfferNames get() = offerNames
    val isOffersListVisible = MutableLiveData(false)

    init {
        paymentOption?.let {
            // Passes the UPI or card placeholder as the drawable to fall back on.
            apiLayer?.getImageForPaymentOption(ImageParam(it, false, if (isVpa) R.drawable.payu_upi else R.drawable.payu_cards_placeholder),
                object : OnFetchImageListener {
                    override fun onImageGenerated(result: ImageDetails) { walletImage.value = result }
                })
        }
    }

    /**
     * A phone number must be exactly 10 digits. A VPA needs at least two of letters, digits, '_',
     * '.' or '-', then '@' and two or more letters. "asha.1@okhdfc" passes; "a@b" does not.
     */
    private fun isValid(text: String) = if (isVpa) VPA.matches(text) else PHONE.matches(text)

    /** Focused: the primary colour, the cursor at the end and, for an empty number, the hint picker. */
    fun onPhoneFocusChanged(hasFocus: Boolean) {
        focused = hasFocus
        updateStroke()
        if (hasFocus) phoneCursorPosition.value = input.length
        showPhoneHint.value = hasFocus && input.isEmpty() && !isVpa && !isHintSelected
    }

    private fun updateStroke() {
        phoneStrokeColor.value = when {
            // A blank primary colour falls back to the resource, so the stroke value is either a
            // String or an Int.
            focused -> apiLayer?.config?.primaryColor.takeUnless { it.isNullOrEmpty() } ?: R.color.one_payu_colorPrimary
            // An empty or valid field stays neutral; only an invalid, unfocused value turns red.
            input.isEmpty() || isValid(input) -> R.color.payu_color_338f9dbd
            else -> R.color.payu_color_de350b
        }
    }

    /** A number picked in the hint picker, without its country code. */
    fun onPhoneHintSelected(id: String) {
        isHintSelected = true
        hideKeyboard.value = true
        // Drops the country code and separators: "+91 98765 43210" gives "9876543210".
        updatedPhoneNumber.value = id.filter(Char::isDigit).takeLast(PHONE_LENGTH)
    }

    /** Typed text: a new number or VPA must be verified again before paying. */
    fun onPhoneNumberChanged(text: String) {
        // Returns early for unchanged text, so re-posting the same text does not throw away a
        // verification.
        if (text == input) return
        input = text
        verified = false
        isPayButtonEnabled.value = false
        isVerifyButtonEnabled.value = isValid(text)
        isVerifyButtonVisible.value = true
        isVerifiedIconVisible.value = false
        isVerifiedTextVisible.value = false
        isOffersListVisible.value = false
        isGpayMessageVisible.value = false
        updateStroke()
    }

    /** Asks the gateway whether the number has an account at the wallet, or whether the VPA is valid. */
    fun verifyPhoneNumber(text: String) {
        val api = apiLayer
        if (!isValid(text) || api == null) return
        // Records the text being verified so that onVerified can drop replies for anything older.
        input = text
        hideKeyboard.value = true
        isVerifyButtonVisible.value = false
        isVerifyProgressVisible.value = true
        if (isVpa) api.validateVPA(text) { name -> onVerified(text, name, application.getString(R.string.payu_invalid_vpa)) }
        else api.checkEligibility(paymentOption!!, text) { offers ->
            offerNames.clear()
            // A null list means the gateway refused the number. An empty list still verifies, but
            // no chips are shown.
            offers?.let(offerNames::addAll)
            onVerified(text, offers?.let { application.getString(R.string.payu_verified) },
                application.getString(R.string.payu_wallet_not_linked, paymentOption.bankName))
            // Chips appear only when the reply still matched the field and was accepted.
            if (verified) isOffersListVisible.value = offerNames.isNotEmpty()
        }
    }

    /** [message] is null when the gateway refused [text]: [error] shows, shaken. */
    private fun onVerified(text: String, message: String?, error: String) {
        // The shopper changed the field after asking, so this reply is about text no longer shown.
        if (text != input) return
        verified = message != null
        isVerifyProgressVisible.value = false
        isVerifyButtonVisible.value = !verified
        isVerifiedIconVisible.value = verified
        verifiedText.value = message ?: error
        verifiedTextColor.value = if (verified) R.color.payu_color_36b37e else R.color.payu_color_de350b
        isVerifiedTextVisible.value = true
        isPayButtonEnabled.value = verified
        // A Google Pay handle gets the collect request in that app.
        isGpayMessageVisible.value = verified && isVpa && text.substringAfter('@').startsWith("ok")
        if (!verified) {
            // Setting true then false makes every refusal a fresh change to observe, and an
            // observer attached later sees false.
            shakeVerifiedText.value = true
            shakeVerifiedText.value = false
        }
    }

    /** Pays the verified wallet with [phone], or UPI collect with the VPA in [phone]. */
    fun makePayment(phone: String) {
        val option = paymentOption
        val api = apiLayer
        // A missing option or API shows the error even before verification.
        if (option == null || api == null) {
            showPaymentOptionError.value = true
            return
        }
        // Pay does nothing until the current text has been verified.
        if (!verified) return
        if (isVpa) api.makePayment(((option as UPIOption).clone() as UPIOption).apply { vpa = phone })
        else api.makeWalletPayment(option, phone)
    }

    private companion object {
        const val PHONE_LENGTH = 10
        const val VPA_MAX_LENGTH = 50
        val PHONE = Regex("\\d{10}")
        val VPA = Regex("[\\w.-]{2,}@[a-zA-Z]{2,}")
    }
}
