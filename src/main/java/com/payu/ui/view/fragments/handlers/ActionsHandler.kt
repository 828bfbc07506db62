/*
 * Shows or hides an offer panel and passes taps on its change button to the host through
 * OfferUiInterface. bindViews must run before observeOffer so the view fields are set. Until then,
 * the null-safe calls make any update do nothing. Visibility comes from the view model's LiveData,
 * while the title and description are read from InternalConfig.offerInfo each time the panel is
 * shown.
 */
package com.payu.ui.view.fragments.handlers

import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import com.payu.base.models.InternalConfig
import com.payu.base.models.PaymentOption
import com.payu.ui.R
import com.payu.ui.viewmodel.CardBaseViewModel
import com.payu.ui.viewmodel.CardPaymentViewModel

class ActionsHandler(
    val offerUIInterface: OfferUiInterface,
    cardBaseViewModel: CardBaseViewModel,
) {

    var offerTitle: TextView? = null
    var offerDetails: TextView? = null
    var offerLayout: RelativeLayout? = null
    var changeOfferButton: TextView? = null

    fun bindViews(view: View) {
        offerTitle = view.findViewById(R.id.tvOfferTitle)
        offerDetails = view.findViewById(R.id.tvOfferDetails)
        offerLayout = view.findViewById(R.id.changeOfferOption)
        changeOfferButton = view.findViewById(R.id.changeOfferButton)
        // A tap goes through onChangeOfferClicked to offerUIInterface.onChangeOffer; no listener
        // is attached if the layout has no such button.
        changeOfferButton?.setOnClickListener { onChangeOfferClicked() }
    }

    private fun onChangeOfferClicked() {
        offerUIInterface.onChangeOffer()
    }

    fun observeOffer(paymentOptionViewModel: CardPaymentViewModel, emiList: ArrayList<PaymentOption>, owner: LifecycleOwner) {
        // Only isOfferViewVisible drives this view.
        paymentOptionViewModel.isOfferViewVisible.observe(owner) { isVisible ->
            updateOfferVisibility(isVisible)
        }
    }

    private fun updateOfferVisibility(isVisible: Boolean) {
        // Text is refreshed only on the visible branch, and a null offerInfo leaves both labels
        // empty.
        if (isVisible) {
            offerLayout?.visibility = View.VISIBLE
            offerTitle?.text = InternalConfig.offerInfo?.title
            offerDetails?.text = InternalConfig.offerInfo?.description
        } else {
            offerLayout?.visibility = View.GONE
        }
    }

    interface OfferUiInterface {
        fun onChangeOffer()
    }
}
