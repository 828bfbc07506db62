/*
 * Binds one closed-loop wallet row. The name comes from the option's bankName. The pay button is
 * visible only when the row is selected and runs the given action on a tap. The logo is requested
 * asynchronously through the API layer, with a listener that holds this holder. The icon view is
 * the only public view of the three.
 */
package com.payu.ui.model.adapters.viewholders

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.models.ImageParam
import com.payu.base.models.PaymentOption
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.adapters.ClosedLoopWalletIconListener

/** A closed-loop wallet's row (a wallet for this merchant only): logo, name and, when selected, the pay button. */
class ClosedLoopWalletViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val ivPaymentOptionIcon: ImageView = itemView.findViewById(R.id.ivPaymentOptionIcon)
    private val name: TextView = itemView.findViewById(R.id.tvPaymentOptionName)
    private val payButton: Button = itemView.findViewById(R.id.btnPay)

    fun bind(option: PaymentOption, selected: Boolean, onPay: () -> Unit) {
        name.text = option.bankName
        payButton.visibility = if (selected) View.VISIBLE else View.GONE
        // The click listener is set even while the button is hidden, and each bind replaces it.
        payButton.setOnClickListener { onPay() }
        // No image is requested when apiLayer is null, so the icon keeps whatever it last showed.
        SdkUiInitializer.apiLayer?.getImageForPaymentOption(
            ImageParam(option, false, R.drawable.payu_cards_placeholder), ClosedLoopWalletIconListener(this))
    }
}
