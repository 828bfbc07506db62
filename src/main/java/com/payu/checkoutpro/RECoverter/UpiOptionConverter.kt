/*
 * Turns one saved UPI entry from the core QuickPay model into a list holding a single UPIOption.
 * The bank name comes from the part of pgTitle before the hyphen, the VPA from pgDetails, and
 * bank-down from isPgUP.
 */
package com.payu.checkoutpro.RECoverter

import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentType
import com.payu.base.models.UPIOption
import com.payu.india.Model.QuickPay.QuickPaySavedOption

internal object UpiOptionConverter {
    fun convertUpiOptions(option: QuickPaySavedOption): ArrayList<PaymentOption> {
        val upiOption = UPIOption()
        val paymentOptionList: ArrayList<PaymentOption> = ArrayList()

        // Only a title with exactly one hyphen sets the bank name, and that part is not trimmed.
        val pgTitleList = option.pgTitle?.split("-")
        if (pgTitleList?.size == 2) {
            upiOption.bankName = pgTitleList[0]
        }

        // GooglePay is passed on as the google_pay bank code
        val bankCode = if (upiOption.bankName == "GooglePay")
            "google_pay"
        else {
            upiOption.bankName
        }
        val otherParams = HashMap<String, String?>()
        otherParams["pg"] = "upi"
        otherParams["bankCode"] = bankCode
        upiOption.setOtherParams(otherParams)

        upiOption.isBankDown = !option.isPgUP
        upiOption.paymentType = PaymentType.UPI

        upiOption.vpa = option.pgDetails
        paymentOptionList.add(upiOption)

        return paymentOptionList
    }
}
