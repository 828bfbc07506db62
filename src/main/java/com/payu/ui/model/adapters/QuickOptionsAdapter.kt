/*
 * Builds the first screen's rows once, at construction: saved options first, then one synthetic
 * PaymentOption per payment mode, then a null sentinel when offers exist. The view type comes from
 * the row's class. Binding sets the name and details and clears the icon, then asks the API layer
 * for the icon asynchronously, passing a listener that holds the holder. The sentinel opens the
 * offer change on the checkout view model. Every other row hands its own option to
 * onOptionClicked.
 */
package com.payu.ui.model.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.models.CheckoutOptions
import com.payu.base.models.ImageParam
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentType
import com.payu.base.models.SavedCardOption
import com.payu.base.models.UPIOption
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer

/**
 * The first screen's rows: the user's saved cards and VPAs on top, then one row per payment type
 * the gateway offers (a [PaymentOption] of that type whose optionList holds the type's options).
 * A tapped row goes to [onOptionClicked].
 */
class QuickOptionsAdapter(checkoutOptions: CheckoutOptions, private val onOptionClicked: (PaymentOption) -> Unit) :
    RecyclerView.Adapter<QuickOptionsAdapter.ViewHolder>() {

    /**
     * Computed once, so later changes to checkoutOptions are not shown. For example, 2 saved
     * options, 3 modes and a non-empty offer list give 6 rows, with the last one null.
     */
    private val rows: List<PaymentOption?> = checkoutOptions.savedOptions + checkoutOptions.paymentModes.map { mode ->
        PaymentOption().apply {
            paymentType = mode.type
            optionList = mode.options
        }
    } + if (checkoutOptions.offers.isEmpty()) emptyList() else listOf(null) // null: a row that opens the offers

    override fun getItemCount() = rows.size

    /**
     * The null sentinel falls through to PAYMENT_TYPE. All types inflate the same layout, so the
     * numbers only have to differ.
     */
    override fun getItemViewType(position: Int) = when (rows[position]) {
        is SavedCardOption -> SAVED_CARD
        is UPIOption -> SAVED_VPA
        else -> PAYMENT_TYPE
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.payu_quick_option_item, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The sentinel row is bound here and bind returns early, so it never reaches the icon
        // fetch or the onOptionClicked listener.
        val option = rows[position] ?: return holder.run {
            ivPaymentOptionIcon.setImageDrawable(null)
            bind(itemView.context.getString(R.string.payu_offer_s), null)
            itemView.setOnClickListener { SdkUiInitializer.checkoutViewModel?.changeOffer() }
        }
        val apiLayer = SdkUiInitializer.apiLayer
        // The icon is cleared before the asynchronous fetch so that a recycled row does not show
        // the previous row's image while the new one loads.
        holder.ivPaymentOptionIcon.setImageDrawable(null)
        when (option) {
            is SavedCardOption -> {
                holder.bind(option.bankName?.trim(), "•••• ${option.cardNumber?.trim()}")
                apiLayer?.getImageForPaymentOption(ImageParam(option, true, R.drawable.payu_cards_placeholder), SavedCardIconListener(holder))
            }
            is UPIOption -> {
                holder.bind(option.vpa, option.bankName)
                apiLayer?.getImageForPaymentOption(ImageParam(option, false, R.drawable.payu_upi), SavedUpiIconListener(holder))
            }
            else -> {
                holder.bind(holder.itemView.context.getString(titles.getValue(option.paymentType!!)), null)
                // The type's icon is its first option's logo.
                val placeholder = when (option.paymentType) {
                    PaymentType.EMI -> R.drawable.payu_emi
                    PaymentType.UPI -> R.drawable.payu_upi
                    else -> R.drawable.payu_cards_placeholder
                }
                apiLayer?.getImageForPaymentOption(ImageParam(option.optionList!![0], false, placeholder), PaymentTypeIconListener(holder))
            }
        }
        // For payment-type rows, the callback receives the synthetic option, whose optionList
        // holds that type's options.
        holder.itemView.setOnClickListener { onOptionClicked(option) }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivPaymentOptionIcon: ImageView = itemView.findViewById(R.id.ivPaymentOptionIcon)
        val tvPaymentOptionName: TextView = itemView.findViewById(R.id.tvPaymentOptionName)
        val tvPaymentOptionDetails: TextView = itemView.findViewById(R.id.tvPaymentOptionDetails)

        /**
         * Details that are null or empty collapse their view to GONE, so single-line rows such as
         * payment types and the offers row show only the name.
         */
        fun bind(name: String?, details: String?) {
            tvPaymentOptionName.text = name
            tvPaymentOptionDetails.text = details
            tvPaymentOptionDetails.visibility = if (details.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
    }

    /**
     * These values only tell the row kinds apart.
     */
    companion object {
        private const val SAVED_CARD = 3
        private const val SAVED_VPA = 5
        private const val PAYMENT_TYPE = 6

        private val titles = mapOf(
            PaymentType.CARD to R.string.payu_payment_type_card, PaymentType.NB to R.string.payu_payment_type_nb,
            PaymentType.WALLET to R.string.payu_payment_type_wallet, PaymentType.UPI to R.string.payu_payment_type_upi,
            PaymentType.EMI to R.string.payu_payment_type_emi, PaymentType.SODEXO to R.string.payu_payment_type_sodexo
        )
    }
}
