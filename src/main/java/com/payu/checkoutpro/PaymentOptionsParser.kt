/*
 * Turns the gateway's payment-details JSON into one CheckoutOptions of saved options, payment
 * modes, top banks and offers. Each saved entry becomes a QuickPaySavedOption and goes to the UPI
 * or card converter by its paymentType. The netbanking, wallet, UPI, sodexo and EMI lists are
 * mapped through fill, which sets the fields those options share. EMI entries nest type, bank and
 * tenure through emiType. Missing arrays read as empty through objects, and missing or null text
 * fields read as null through text.
 */
package com.payu.checkoutpro

import com.payu.base.models.CardBinInfo
import com.payu.base.models.CardOption
import com.payu.base.models.CardType
import com.payu.base.models.CheckoutOptions
import com.payu.base.models.DiscountDetailsofOffers
import com.payu.base.models.EMIOption
import com.payu.base.models.OfferInfo
import com.payu.base.models.PaymentMode
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentType
import com.payu.base.models.UPIOption
import com.payu.checkoutpro.RECoverter.SavedCardConverter
import com.payu.checkoutpro.RECoverter.UpiOptionConverter
import com.payu.checkoutpro.utils.CardSchemeResolver
import com.payu.india.Model.QuickPay.QuickPaySavedOption
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads the gateway's payment details: each list of banks, wallets, UPI apps, card schemes and EMI
 * plans becomes a [PaymentMode]; the user's saved options go through the converters.
 */
internal object PaymentOptionsParser {

    fun parse(json: JSONObject): CheckoutOptions {
        val savedOptions = ArrayList<PaymentOption>()
        // paymentType is read with getString, so a saved entry without it throws; the other text
        // fields fall back to null.
        json.optJSONArray("savedOptions").objects().forEach {
            val option = QuickPaySavedOption(
                it.text("pgTitle"), it.optBoolean("isPgUP"), it.getString("paymentType"), it.text("ibiboCode"),
                it.text("pgDetails"), it.optBoolean("isTokenTxn"), it.text("userCredential")
            )
            // Only "upi", in any case, goes to the UPI converter; "cc", "dc" and any other type go
            // to the card converter.
            savedOptions += if (option.paymentType.equals("upi", ignoreCase = true))
                UpiOptionConverter.convertUpiOptions(option)
            else SavedCardConverter.convertSavedCardOptions(option)
        }

        val modes = ArrayList<PaymentMode>()
        // Modes keep the order of these calls, and a missing or empty array adds no mode.
        fun mode(type: PaymentType, name: String, make: (JSONObject) -> PaymentOption) {
            val options = json.optJSONArray(name).objects().map(make)
            if (options.isNotEmpty()) modes += PaymentMode(type, ArrayList(options))
        }
        // The netbanking mapper fills this as it runs, so the same NB options sit in both lists.
        val topBanks = ArrayList<PaymentOption>()
        mode(PaymentType.CARD, "cardSchemes") {
            CardOption().apply {
                bankName = it.text("title")
                imageURL = it.text("logo")
                paymentType = PaymentType.CARD
                cardBinInfo = CardBinInfo().apply { cardScheme = CardSchemeResolver.resolveScheme(it.text("code")) }
            }
        }
        mode(PaymentType.NB, "netbanking") { bank ->
            fill(PaymentOption(), bank, PaymentType.NB, "NB").also { if (bank.optBoolean("topBank")) topBanks += it }
        }
        // A closed-loop wallet has its own "pg"; "phoneRequired" wallets pay with the shopper's phone.
        mode(PaymentType.WALLET, "wallet") { wallet ->
            fill(PaymentOption(), wallet, PaymentType.WALLET, wallet.optString("pg", "CASH")).apply {
                // fill has just set otherParams to a map, so the cast holds; + builds a new map
                // with the flag as the string "true".
                if (wallet.optBoolean("phoneRequired")) otherParams = (otherParams as Map<*, *>) + ("phoneRequired" to "true")
            }
        }
        mode(PaymentType.UPI, "upi") { fill(UPIOption(), it, PaymentType.UPI, "UPI") }
        mode(PaymentType.SODEXO, "sodexo") { fill(CardOption(), it, PaymentType.SODEXO, "CASH") }
        mode(PaymentType.EMI, "emi") { type -> emiType(type) }

        val offers = json.optJSONArray("offers").objects().map {
            OfferInfo().apply {
                offerKey = it.text("offerKey")
                title = it.text("title")
                description = it.text("description")
                offerType = it.text("offerType")
                isNoCostEmi = it.optBoolean("isNoCostEmi")
                discountDetailsOfOffers = if (it.has("discount")) DiscountDetailsofOffers(it.getDouble("discount")) else null
            }
        }
        return CheckoutOptions(savedOptions, modes, topBanks, ArrayList(offers))
    }

    /** An EMI type ("CC", "DC", "CARDLESS") with its banks, each with its tenures. */
    private fun emiType(type: JSONObject): EMIOption = EMIOption().apply {
        bankName = type.text("title")
        paymentType = PaymentType.EMI
        // banks and tenures use getJSONArray, so an EMI type or bank without them throws instead
        // of reading as empty.
        optionList = ArrayList(type.getJSONArray("banks").objects().map { bank ->
            fill(EMIOption(), bank, PaymentType.EMI, "EMI").apply {
                isBankOption = true
                // What the bank asks before its tenures: its own kind, else its type's.
                otherParams = (otherParams as Map<*, *>) + ("emiKind" to bank.optString("kind", type.getString("type")))
                optionList = ArrayList(bank.getJSONArray("tenures").objects().map { tenure ->
                    fill(EMIOption(), bank, PaymentType.EMI, "EMI").apply {
                        months = tenure.getInt("months")
                        interestRate = tenure.getDouble("rate")
                        otherParams = hashMapOf("pg" to "EMI", "bankCode" to tenure.getString("code"))
                        // The type code must equal a CardType name exactly, case included;
                        // otherwise cardType is null.
                        cardBinInfo = CardBinInfo().apply { cardType = CardType.values().firstOrNull { it.name == type.getString("type") } }
                    }
                })
            }
        })
    }

    /** Title, logo, down flag and the gateway codes of one entry. */
    private fun <T : PaymentOption> fill(option: T, json: JSONObject, type: PaymentType, pg: String): T = option.apply {
        bankName = json.text("title")
        imageURL = json.text("logo")
        isBankDown = json.optBoolean("isDown")
        paymentType = type
        otherParams = hashMapOf("pg" to pg, "bankCode" to json.text("code"))
    }

    /**
     * isNull is true for an absent key and for a JSON null, so either gives null.
     */
    private fun JSONObject.text(name: String): String? = if (isNull(name)) null else getString(name)

    /**
     * A null array gives an empty list; an element that is not an object throws.
     */
    private fun JSONArray?.objects(): List<JSONObject> =
        if (this == null) emptyList() else (0 until length()).map { getJSONObject(it) }
}
