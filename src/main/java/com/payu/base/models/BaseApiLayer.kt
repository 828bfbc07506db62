package com.payu.base.models

import com.payu.base.listeners.OnCalculateEmiListener
import com.payu.base.listeners.OnCardBinInfoListener
import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.listeners.OnFetchPaymentOptionsListener
import com.payu.base.listeners.OnValidateOfferListener
import com.payu.base.models.calculateEmi.CalculateEmiRequest

/**
 * The checkout engine the screens talk to: the merchant's payment and look, the options the
 * gateway offers, and the gateway calls. Results come back on the main thread.
 */
abstract class BaseApiLayer(val payUPaymentParams: PayUPaymentParams, val config: CheckoutProConfig) {

    /** Set once the payment options are fetched. */
    var checkoutOptions: CheckoutOptions? = null
        /**
         * Only the engine writes this; until the fetch answers, screens read null and card logos
         * fall back to each option's own.
         */
        protected set

    /**
     * With a null listener, the fetched options are still stored in checkoutOptions.
     */
    abstract fun fetchPaymentOptions(listener: OnFetchPaymentOptionsListener?)

    /**
     * The listener is answered even without a logo URL, with a null image and the default
     * resource.
     */
    abstract fun getImageForPaymentOption(imageParam: ImageParam, listener: OnFetchImageListener)

    /**
     * Checks the chosen offer ([InternalConfig.offerInfo]) for this payment [category] and the
     * instrument: a card number, a bank code or a VPA.
     */
    abstract fun validateOfferDetails(
        category: String,
        cardNumber: String?,
        bankCode: String?,
        vpa: String?,
        listener: OnValidateOfferListener
    )

    /** Looks up the card whose number starts with [cardBin] (six digits): BIN details, bank status, EMI eligibility. */
    abstract fun lookupCardBin(cardBin: String, listener: OnCardBinInfoListener)

    /**
     * The amount signed and sent is request.amount, not the payment's amount; failures reach
     * onCalculateEmiError with the message.
     */
    abstract fun calculateEmiApi(request: CalculateEmiRequest, listener: OnCalculateEmiListener)

    /** Shows the screen of [paymentModel]'s payment state. */
    abstract fun updatePaymentState(paymentModel: PaymentModel, toolbar: PayUToolbar?)

    /** Pays with [paymentOption]; the result goes to the merchant's callback. */
    abstract fun makePayment(paymentOption: PaymentOption)

    /** The bank and branch of [ifscCode]; null when the gateway knows none or can't be asked. */
    abstract fun fetchIfscDetails(ifscCode: String, onResult: (IfscDetails?) -> Unit)

    /**
     * Sets up the e-NACH mandate of the merchant's standing instruction with [paymentOption]'s bank
     * on [account]; the result goes to the merchant's callback.
     */
    abstract fun submitMandate(paymentOption: PaymentOption, account: BankAccountDetails)

    /**
     * Whether [phone] has an account at the wallet [paymentOption] (or, for an EMI tenure, at its bank,
     * with the shopper's [pan] for cardless EMI): [onResult] gets the titles of the wallet's offers for
     * it, or null when it has none or the gateway can't be asked.
     */
    abstract fun checkEligibility(paymentOption: PaymentOption, phone: String, pan: String? = null, onResult: (ArrayList<String>?) -> Unit)

    /** The holder's name of the UPI id [vpa]; null when it is not valid or the gateway can't be asked. */
    abstract fun validateVPA(vpa: String, onResult: (String?) -> Unit)

    /** Pays with the wallet [paymentOption] of the shopper's [phone]; the result goes to the merchant's callback. */
    abstract fun makeWalletPayment(paymentOption: PaymentOption, phone: String)
}
