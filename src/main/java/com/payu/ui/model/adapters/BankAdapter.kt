package com.payu.ui.model.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.listeners.OnValidateOfferListener
import com.payu.base.models.ImageDetails
import com.payu.base.models.ImageParam
import com.payu.base.models.PaymentFlowState
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentState
import com.payu.base.models.PaymentType
import com.payu.base.models.ValidateOfferInfo
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.adapters.viewholders.ClosedLoopWalletViewHolder
import com.payu.ui.model.utils.ImageViewUtils
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.utils.ViewUtils

/**
 * The options of a payment type (banks, wallets, UPI apps or EMI plans), filtered by the search
 * query. A tap selects an option and shows its pay button (a second tap unselects it); an EMI plan
 * opens at once. Paying with an offer chosen first has the gateway check the offer for the option.
 */
class BankAdapter(
    private val activity: FragmentActivity,
    private val listener: OnBankAdapterListener,
    private val paymentType: PaymentType,
    private val banks: ArrayList<PaymentOption>,
    private val paymentState: PaymentState?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), Filterable {

    /**
     * shown is the filtered list. banks stays whole, and every filter starts from it.
     */
    private var shown: List<PaymentOption> = banks
    /**
     * Compared by identity. The selection is kept through filtering, so makePayment can pay an
     * option no longer shown.
     */
    private var selected: PaymentOption? = null

    override fun getItemCount() = shown.size

    /** A closed-loop wallet (pg "CLW") has its own row. */
    override fun getItemViewType(position: Int) =
        if (Utils.getValueFromPaymentOption("pg", shown[position].otherParams as? HashMap<*, *>) == "CLW") CLOSED_LOOP_WALLET else 0

    /**
     * 0 is the bank row, and CLOSED_LOOP_WALLET is the only other type.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        LayoutInflater.from(parent.context).inflate(R.layout.payu_bank_item, parent, false)
            .let { if (viewType == CLOSED_LOOP_WALLET) ClosedLoopWalletViewHolder(it) else BankViewHolder(it) }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val option = shown[position]
        // false tells the offer check that the tap came from this list, not the top banks.
        val onPay = { onPayClicked(option, paymentType, listener, false) { makePayment() } }
        if (holder is ClosedLoopWalletViewHolder) holder.bind(option, option === selected, onPay)
        else (holder as BankViewHolder).bind(option, option === selected, onPay)
        holder.itemView.setOnClickListener { onBankClicked(option) }
    }

    private fun onBankClicked(option: PaymentOption) {
        when {
            // An EMI plan opens at once and never becomes the selection.
            paymentType == PaymentType.EMI -> listener.emiSelected(option)
            option === selected -> resetSelection()
            else -> {
                selected = option
                // The whole list rebinds, so the previously selected row hides its pay button.
                notifyDataSetChanged()
                listener.itemSelected(option, Utils.isOfferAvailable(bankCode(option), paymentType))
            }
        }
    }

    fun resetSelection() {
        // Does nothing when nothing is selected, so itemUnSelected is not heard twice.
        if (selected == null) return
        selected = null
        notifyDataSetChanged()
        listener.itemUnSelected()
    }

    fun makePayment() {
        // Does nothing when nothing is selected.
        selected?.let { payWith(activity, it, paymentState) }
    }

    override fun getFilter(): Filter = textFilter(banks, { it.bankName }) { matches, query ->
        shown = matches
        notifyDataSetChanged()
        // An empty match list shows the no-results row.
        listener.showError(matches.isEmpty(), query)
    }

    private companion object {
        const val CLOSED_LOOP_WALLET = 1
    }

    interface OnBankAdapterListener {
        /** The gateway's answer on the chosen offer for the option about to be paid. */
        fun openBottomSheetOnValidation(isOfferValid: Boolean, isTopBankAdapter: Boolean)
        fun emiSelected(paymentOption: PaymentOption)
        fun itemSelected(paymentOption: PaymentOption, isOfferValid: Boolean)
        fun itemUnSelected()
        /** After filtering: no match shows the no-results row for [searchText]. */
        fun showError(shouldShowErrorView: Boolean, searchText: String?)
    }
}

/** A bank's row (or grid cell): logo, name, the bank-down note and, when selected, the pay button. */
class BankViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val icon: ImageView = itemView.findViewById(R.id.ivPaymentOptionIcon)
    private val name: TextView = itemView.findViewById(R.id.tvPaymentOptionName)
    private val bankDown: TextView? = itemView.findViewById(R.id.tvBankDown)
    private val payButton: Button? = itemView.findViewById(R.id.btnPay)
    private var option: PaymentOption? = null

    fun bind(option: PaymentOption, selected: Boolean, onPay: () -> Unit) {
        // Remembered so a late image can be matched to the option it was fetched for.
        this.option = option
        name.text = option.bankName
        bankDown?.visibility = if (option.isBankDown) View.VISIBLE else View.GONE
        payButton?.visibility = if (selected) View.VISIBLE else View.GONE
        // Reassigned on every bind, since recycled rows carry the previous option's listener.
        payButton?.setOnClickListener { onPay() }
        // Clears the previous option's logo while the new one loads.
        icon.setImageDrawable(null)
        SdkUiInitializer.apiLayer?.getImageForPaymentOption(ImageParam(option, false, R.drawable.payu_cards_placeholder),
            object : OnFetchImageListener {
                override fun onImageGenerated(result: ImageDetails) {
                    // Dropped when the row has since been bound to another option.
                    if (this@BankViewHolder.option === option) ImageViewUtils.setImage(icon, result)
                }
            })
    }
}

/**
 * "" when the option has no bankCode.
 */
internal fun bankCode(option: PaymentOption): String =
    Utils.getValueFromPaymentOption("bankCode", option.otherParams as? HashMap<*, *>)?.toString().orEmpty()

/**
 * Pay tapped for [option]: with an offer chosen for the payment type, the gateway checks it for the
 * option and [listener] hears the answer (payment goes on from there); otherwise [pay] at once.
 */
internal fun onPayClicked(
    option: PaymentOption,
    paymentType: PaymentType,
    listener: BankAdapter.OnBankAdapterListener,
    isTopBank: Boolean,
    pay: () -> Unit
) {
    val category = Utils.getCategoryForOffer(paymentType.name)
    // With no offer category, or no offer for this bank, the option is paid at once. Otherwise
    // payment waits for the listener.
    if (category == null || !Utils.isOfferAvailable(bankCode(option), paymentType)) return pay()
    // With no engine set, neither the check nor the payment runs.
    SdkUiInitializer.apiLayer?.validateOfferDetails(category, null, bankCode(option), null, object : OnValidateOfferListener {
        override fun onValidateOfferResponse(validateOfferInfo: ValidateOfferInfo?) =
            listener.openBottomSheetOnValidation(validateOfferInfo?.isValid == true, isTopBank)
    })
}

/**
 * An e-NACH mandate first asks for the bank account, a wallet paid with the shopper's phone for the
 * number (the engine's payment state); anything else is paid.
 */
internal fun payWith(activity: FragmentActivity, option: PaymentOption, paymentState: PaymentState?) {
    val apiLayer = SdkUiInitializer.apiLayer ?: return
    // Only the text "true" counts.
    val byPhone = Utils.getValueFromPaymentOption("phoneRequired", option.otherParams as? HashMap<*, *>) == "true"
    if (Utils.isEnachPayment(option.paymentType) || byPhone) {
        // The phone flow wins, so an e-NACH option that needs a phone also gets MobileEligibility.
        val flowState = PaymentFlowState().apply { this.paymentState = if (byPhone) PaymentState.MobileEligibility else paymentState }
        apiLayer.updatePaymentState(Utils.getPaymentModel(option, flowState), ViewUtils.getToolbar(activity, option.additionalCharge))
    } else {
        apiLayer.makePayment(option)
    }
}

/** Filters [all] by the query, ignoring case, on [text]; [publish] gets the matches and the query. */
internal fun <T> textFilter(all: List<T>, text: (T) -> String?, publish: (List<T>, String?) -> Unit) = object : Filter() {
    override fun performFiltering(query: CharSequence?) = FilterResults().apply {
        // A null or empty query keeps every item. Matching ignores case, and a null text never
        // matches a non-empty query.
        values = all.filter { query.isNullOrEmpty() || text(it)?.contains(query, true) == true }
    }

    // values is always the List set in performFiltering.
    @Suppress("UNCHECKED_CAST")
    override fun publishResults(query: CharSequence?, results: FilterResults) = publish(results.values as List<T>, query?.toString())
}
