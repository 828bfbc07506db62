/*
 * Hands generated fallback post data to the view model and clears loading first; postValue allows
 * the call to come from any thread.
 */
package com.payu.threedsui.viewmodel

import com.payu.threedsbase.interfaces.listeners.FallbackPostDataListener

class FallbackDataListener(private val viewModel: PaymentViewModel) : FallbackPostDataListener {
    override fun onFallbackPostDataGenerated(fallbackPostData: String) {
        viewModel.loading.postValue(false)
        viewModel.fallbackPostData.postValue(fallbackPostData)
    }
}
