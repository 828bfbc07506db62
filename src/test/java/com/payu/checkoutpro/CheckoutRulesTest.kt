/*
 * Pins down, without a network, the rules the engine's requests are built on. These are the
 * pipe-joined hash string HashParamsBuilder makes for each command name, the converters that turn
 * quick-pay saved options into card and UPI options, and a nested EMI payment model that comes
 * back intact from a Parcel. The params helper fixes key abc, amount 10 and transaction t1, so
 * expected strings can be written out in full. A hash result is either hashName plus hashString,
 * with postSalt when set, or an empty map when a needed input is missing.
 */
package com.payu.checkoutpro

import android.os.Parcel
import com.payu.base.models.CardBinInfo
import com.payu.base.models.CardScheme
import com.payu.base.models.CardType
import com.payu.base.models.EMIOption
import com.payu.base.models.PayUBillingLimit
import com.payu.base.models.PayUBillingRule
import com.payu.base.models.PayUPaymentParams
import com.payu.base.models.PayUSIParams
import com.payu.base.models.PaymentFlowState
import com.payu.base.models.PaymentModel
import com.payu.base.models.PaymentState
import com.payu.base.models.SavedCardOption
import com.payu.base.models.UPIOption
import com.payu.checkoutpro.RECoverter.SavedCardConverter
import com.payu.checkoutpro.RECoverter.UpiOptionConverter
import com.payu.checkoutpro.factory.HashParamsBuilder
import com.payu.india.Model.QuickPay.QuickPaySavedOption
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the engine rests on: hash strings, the saved-option converters, parcelled options. */
@RunWith(RobolectricTestRunner::class)
class CheckoutRulesTest {

    /**
     * additionalParams stays null when extra is null. Callers pass an empty map to get an empty,
     * non-null one, and the two behave differently.
     */
    private fun params(extra: Map<String, Any?>? = null) = PayUPaymentParams(
        key = "abc", amount = "10", transactionId = "t1", productInfo = "p", firstName = "f", email = "e",
        additionalParams = extra?.let { HashMap(it) }
    )

    private fun hash(name: String, params: PayUPaymentParams) = HashParamsBuilder(params).generateHashParams(name)

    @Test
    fun hashStringPerCommand() {
        val params = params(
            mapOf(
                "check_balance_var1" to "cb", "offerKeys" to "OK1", "card_bin" to "411111", "var1" to "bin",
                "get_eligible_payment_options" to "ep", "lookup_post_data" to "raw|data", "validateVPA" to "a@b", "udf1" to "u1"
            )
        )
        // Most commands hash key|command|var1|, where var1 is the matching additionalParams entry
        // or a fixed value (default, GET, the amount 10, the transaction id t1). payment_source
        // lists key, txnid, amount, product, name, email and five udfs, with unset udfs written as
        // null and then empty fields. lookup_api_hash hashes the given post data as it is.
        mapOf(
            "payment_related_details_for_mobile_sdk" to "abc|payment_related_details_for_mobile_sdk|default|",
            "delete_payment_instrument" to "abc|delete_payment_instrument|default|",
            "eligibleBinsForEMI" to "abc|eligibleBinsForEMI|default|",
            "vas_for_mobile_sdk" to "abc|vas_for_mobile_sdk|default|",
            "get_sdk_configuration" to "abc|get_sdk_configuration|GET|",
            "getEmiAmountAccordingToInterest" to "abc|getEmiAmountAccordingToInterest|10|",
            "check_balance" to "abc|check_balance|cb|",
            "check_offer_details" to "abc|check_offer_details|OK1|",
            "verify_payment" to "abc|verify_payment|t1|",
            "check_isDomestic" to "abc|check_isDomestic|411111|",
            "getBinInfo" to "abc|getBinInfo|bin|",
            "payment_source" to "abc|t1|10|p|f|e|u1|null|null|null|null||||||",
            "get_eligible_payment_options" to "abc|get_eligible_payment_options|ep|",
            "lookup_api_hash" to "raw|data",
            "validateVPA" to "abc|validateVPA|a@b|"
        ).forEach { (name, string) ->
            assertEquals(name, mapOf("hashName" to name, "hashString" to string), hash(name, params))
        }
        // Once a userCredential is set, the payment details command uses it as var1 instead of
        // default.
        params.userCredential = "abc:user"
        assertEquals("abc|payment_related_details_for_mobile_sdk|abc:user|", hash("payment_related_details_for_mobile_sdk", params)["hashString"])
    }

    @Test
    fun checkoutDetailsSplitAndStandingInstruction() {
        val both = params(mapOf("check_eligibility_var1" to "el", "get_checkout_details_var1" to "cd"))
        // get_checkout_details prefers check_eligibility_var1 and falls back to
        // get_checkout_details_var1 when that entry is empty.
        assertEquals("abc|get_checkout_details|el|", hash("get_checkout_details", both)["hashString"])
        val details = params(mapOf("check_eligibility_var1" to "", "get_checkout_details_var1" to "cd"))
        assertEquals("abc|get_checkout_details|cd|", hash("get_checkout_details", details)["hashString"])

        val split = params(mapOf("udf1" to "u1")).apply { splitPaymentDetails = "S" }
        // Split payment details stay out of hashString and go into postSalt, with a leading pipe.
        assertEquals("|S", hash("payment_source", split)["postSalt"])

        // For UPI SI the amount field takes enach_amount (1, not the amount 10), and the SI params
        // follow as JSON, which leaves out isFreeTrial.
        val si = params(mapOf("isUPISI" to true, "enach_amount" to "1")).apply {
            payUSIParams = PayUSIParams(
                billingAmount = "10", billingCurrency = "INR", billingCycle = "MONTHLY", billingInterval = 1,
                paymentStartDate = "s", paymentEndDate = "e", billingLimit = PayUBillingLimit.ON,
                billingRule = PayUBillingRule.MAX, isFreeTrial = true
            )
        }
        assertEquals(
            "abc|t1|1|p|f|e|null|null|null|null|null||||||{\"billingAmount\":\"10\",\"billingCurrency\":\"INR\"," +
                "\"billingCycle\":\"MONTHLY\",\"billingInterval\":1,\"paymentStartDate\":\"s\",\"paymentEndDate\":\"e\"," +
                "\"billingLimit\":\"ON\",\"billingRule\":\"MAX\"}|1|",
            hash("si_payment_source", si)["hashString"]
        )
    }

    @Test
    fun emptyMapWhenInputsAreMissing() {
        val noMap = params()
        // With no additionalParams, every command that reads from them gives an empty map, and so
        // does an unknown name.
        listOf("check_balance", "check_offer_details", "get_checkout_details", "check_isDomestic", "getBinInfo",
            "payment_source", "si_payment_source", "get_eligible_payment_options", "lookup_api_hash", "validateVPA", "unknown"
        ).forEach { assertTrue(it, hash(it, noMap).isEmpty()) }
        val empty = params(emptyMap())
        assertTrue(hash("si_payment_source", empty).isEmpty())
        // si_payment_source also needs its SI entries, and get_checkout_details needs one of its
        // two var entries; a udf alone is not enough.
        assertTrue(hash("si_payment_source", params(mapOf("udf1" to "u"))).isEmpty())
        assertTrue(hash("get_checkout_details", params(mapOf("udf1" to "u"))).isEmpty())
        // Commands that hash the amount or the transaction id give nothing when that value is
        // null.
        assertTrue(hash("getEmiAmountAccordingToInterest", empty.copy(amount = null)).isEmpty())
        assertTrue(hash("verify_payment", empty.copy(transactionId = null)).isEmpty())
        // Only a null map stops payment_source: an empty one writes every udf as "null".
        assertEquals("abc|t1|10|p|f|e|null|null|null|null|null||||||", hash("payment_source", empty)["hashString"])
    }

    /**
     * Builds a quick-pay option with card scheme RUPAY, token tok and credential abc:user. The up
     * flag, true by default, comes out inverted as isBankDown.
     */
    private fun saved(title: String?, type: String = "dc", up: Boolean = true) =
        QuickPaySavedOption(title, up, type, "RUPAY", "tok", true, "abc:user")

    @Test
    fun convertersSplitTitleAndTypeCards() {
        // The title splits on " - " into bank name and last digits.
        val card = SavedCardConverter.convertSavedCardOptions(saved("HDFCBANK - 4613", up = false)).single() as SavedCardOption
        assertEquals(listOf("HDFCBANK", "4613", "tok", "abc:user"), listOf(card.bankName, card.cardNumber, card.cardToken, card.userCredential))
        assertEquals(CardType.DC, card.cardBinInfo?.cardType)
        assertEquals(CardScheme.RUPAY, card.cardBinInfo?.cardScheme)
        assertTrue(card.isBankDown && card.isTokenTxn)
        // A hyphen inside the bank name itself leaves both the bank name and the number null.
        val hyphenated = SavedCardConverter.convertSavedCardOptions(saved("STATE-BANK - 1")).single() as SavedCardOption
        assertNull(hyphenated.bankName ?: hyphenated.cardNumber)
        // The card converter refuses a upi type with IllegalArgumentException.
        assertEquals(IllegalArgumentException::class.java, runCatching { SavedCardConverter.convertSavedCardOptions(saved("A - 1", "upi")) }.exceptionOrNull()?.javaClass)

        // The UPI converter maps the app name before the title's hyphen to a bankCode: GooglePay
        // becomes google_pay, PhonePe is kept as it is, and a null title gives none.
        fun bankCode(title: String?) = ((UpiOptionConverter.convertUpiOptions(saved(title, "upi")).single() as UPIOption).otherParams as Map<*, *>)["bankCode"]
        assertEquals(listOf("google_pay", "PhonePe", null), listOf(bankCode("GooglePay-ok"), bankCode("PhonePe-ok"), bankCode(null)))
        // The VPA comes from the token, not from the title.
        assertEquals("tok", (UpiOptionConverter.convertUpiOptions(saved("x-y", "upi")).single() as UPIOption).vpa)
    }

    @Test
    fun optionsSurviveParcel() {
        val tenure = EMIOption().apply {
            months = 3
            otherParams = hashMapOf("bankCode" to "EMI3")
            cardBinInfo = CardBinInfo().apply { cardType = CardType.CC }
        }
        val model = PaymentModel().apply {
            paymentOption = EMIOption().apply { isBankOption = true; bankName = "HDFC"; optionList = arrayListOf(tenure) }
            paymentFlowState = PaymentFlowState().apply { paymentState = PaymentState.CardTenureEligibility }
        }
        // Writing the model and rewinding the parcel reads back a fresh copy, including the tenure
        // nested in the bank's optionList.
        val parcel = Parcel.obtain()
        parcel.writeParcelable(model, 0)
        parcel.setDataPosition(0)
        val copy = parcel.readParcelable<PaymentModel>(javaClass.classLoader)!!
        val bank = copy.paymentOption as EMIOption
        val copiedTenure = bank.optionList!!.single() as EMIOption
        assertEquals(listOf("HDFC", true, PaymentState.CardTenureEligibility), listOf(bank.bankName, bank.isBankOption, copy.paymentFlowState?.paymentState))
        assertEquals(listOf(3, "EMI3", CardType.CC), listOf(copiedTenure.months, (copiedTenure.otherParams as Map<*, *>)["bankCode"], copiedTenure.cardBinInfo?.cardType))
    }
}
