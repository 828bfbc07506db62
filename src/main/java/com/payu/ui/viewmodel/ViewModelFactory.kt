/*
 * Builds the view model whose class the lifecycle library asks for, matching the class exactly and
 * passing the application plus, for some, values cast out of the shared params map. Any other
 * class throws IllegalArgumentException.
 */
package com.payu.ui.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.payu.base.models.PaymentModel
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentState

/** Makes the checkout screens' view models, each from the entries of [params] it needs. */
class ViewModelFactory(private val application: Application, private val params: HashMap<String, Any>) :
    ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = when (modelClass) {
        CardPaymentViewModel::class.java -> CardPaymentViewModel(application)
        CardViewModel::class.java -> CardViewModel(application)
        NetBankingViewModel::class.java -> NetBankingViewModel(application, params)
        // The casts are unchecked, so a missing "emiList" or "paymentState" entry makes a null
        // cast to a non-null type, which throws when the view model is created.
        EmiTenuresViewModel::class.java ->
            EmiTenuresViewModel(application, params["emiList"] as ArrayList<PaymentOption>, params["paymentState"] as PaymentState)
        WalletViewModel::class.java -> WalletViewModel(application, params["paymentModel"] as PaymentModel)
        else -> throw IllegalArgumentException("Unknown view model ${modelClass.name}")
    } as T
}
