package com.payu.checkoutpro.RECoverter

import com.payu.base.models.CardBinInfo
import com.payu.base.models.CardType
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentType
import com.payu.base.models.SavedCardOption
import com.payu.checkoutpro.utils.CardSchemeResolver
import com.payu.india.Model.QuickPay.QuickPaySavedOption

internal object SavedCardConverter {
    /**
     * Convert Core Saved Card Entity to an RE
     * [Logic] Core gives pgTitle which contains Bank Name and Masked Card Number in one String -> BankName - LastFourDigits
     *   -> Example HDFCBANK - 4613
     */
    fun convertSavedCardOptions(option: QuickPaySavedOption): ArrayList<PaymentOption> {
        val savedCardOption = SavedCardOption()
        val paymentOptionList: ArrayList<PaymentOption> = ArrayList()

        // The title is split on every "-". A bank name containing a hyphen gives more than two
        // parts and leaves both fields unset. Each part is trimmed, so "HDFCBANK - 4613" yields
        // "HDFCBANK" and "4613".
        val pgTitleList = option.pgTitle?.split("-")
        if (pgTitleList?.size == 2) {
            savedCardOption.cardNumber = pgTitleList[1].trim()
            savedCardOption.bankName = pgTitleList[0].trim()
        }
        savedCardOption.isBankDown = !option.isPgUP

        val cardBinInfo = CardBinInfo()
        // valueOf throws IllegalArgumentException when the uppercased paymentType names no
        // CardType constant.
        cardBinInfo.cardType = CardType.valueOf(option.paymentType.uppercase())
        cardBinInfo.cardScheme = CardSchemeResolver.resolveScheme(option.ibiboCode)
        savedCardOption.cardBinInfo = cardBinInfo
        savedCardOption.cardToken = option.pgDetails

        savedCardOption.isTokenTxn = option.isTokenTxn
        savedCardOption.paymentType = PaymentType.CARD
        // bankName may still be null here when pgTitle did not split into exactly two parts.
        savedCardOption.otherParams =
            CardSchemeResolver.buildOtherParams("cc", savedCardOption.bankName)
        savedCardOption.userCredential = option.userCredential

        paymentOptionList.add(savedCardOption)
        return paymentOptionList
    }
}
