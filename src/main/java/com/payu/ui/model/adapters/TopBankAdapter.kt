/*
 * Shows popular banks in a grid. A tap records the bank as selected, tells the listener about it
 * and whether an offer may apply, and opens a bottom sheet whose listener is this adapter. When
 * the sheet inflates its view, getInflatedView binds the recorded bank there with a pay action.
 * Paying dismisses the sheet and goes through onPayClicked, with makePayment as the action to run.
 * The shared selected field is what links the tap, the sheet callback and makePayment.
 */
package com.payu.ui.model.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentState
import com.payu.base.models.PaymentType
import com.payu.ui.R
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.widgets.RoundedCornerBottomSheet

/**
 * The popular banks, in the three-column grid. A tap selects the bank and opens a sheet with its
 * row and pay button; paying goes as in [BankAdapter].
 */
class TopBankAdapter(
    private val activity: FragmentActivity,
    private val listener: BankAdapter.OnBankAdapterListener,
    private val paymentType: PaymentType,
    private val banks: ArrayList<PaymentOption>,
    private val paymentState: PaymentState?,
    private val fragmentManager: FragmentManager
) : RecyclerView.Adapter<BankViewHolder>(), RoundedCornerBottomSheet.OnBottomSheetListener {

    /**
     * Set on every tap and read when the sheet inflates and in makePayment. Closing the sheet does
     * not clear it.
     */
    private var selected: PaymentOption? = null

    override fun getItemCount() = banks.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        BankViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.payu_top_bank_item, parent, false))

    override fun onBindViewHolder(holder: BankViewHolder, position: Int) {
        val option = banks[position]
        // Grid cells are bound with false and an empty pay action. The true binding with a real
        // action happens only in the sheet.
        holder.bind(option, false) {}
        holder.itemView.setOnClickListener {
            selected = option
            listener.itemSelected(option, Utils.isOfferAvailable(bankCode(option), paymentType))
            // Because the sheet's listener is this adapter, its inflated payu_bank_item view comes
            // back through getInflatedView.
            RoundedCornerBottomSheet.newInstance(R.layout.payu_bank_item).also { it.setListener(this) }.show(fragmentManager, "TopBank")
        }
    }

    override fun getInflatedView(view: View, bottomSheet: RoundedCornerBottomSheet) {
        // With no bank selected, the sheet's view is left unbound.
        val option = selected ?: return
        BankViewHolder(view).bind(option, true) {
            bottomSheet.dismiss()
            onPayClicked(option, paymentType, listener, true) { makePayment() }
        }
    }

    /**
     * Closing the sheet changes nothing, so the selection stays for the next tap or makePayment.
     */
    override fun handleBottomSheetClose() {}

    fun makePayment() {
        // Does nothing when no bank has been selected.
        selected?.let { payWith(activity, it, paymentState) }
    }
}
