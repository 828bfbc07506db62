/*
 * Lists EMI tenures as plain one-line text rows and hands a tapped tenure to the view model's
 * tenure selection. setList swaps the whole backing list and redraws every row, while rows whose
 * entry is not an EMIOption get no text or tap action from bind.
 */
package com.payu.ui.model.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.models.EMIOption
import com.payu.base.models.PaymentOption
import com.payu.ui.R
import com.payu.ui.viewmodel.CardBaseViewModel

/** The tenures of the tenure sheet, one row each; a tapped tenure is selected on [viewModel]. */
class EmiTenuresAdapter(
    private val context: Context?,
    private var list: ArrayList<PaymentOption>,
    private val viewModel: CardBaseViewModel?
) : RecyclerView.Adapter<EmiTenuresAdapter.ViewHolder>() {

    class ViewHolder(val text: TextView) : RecyclerView.ViewHolder(text)

    /**
     * Replaces the list wholesale with no diffing, so every visible row is rebound.
     */
    fun setList(list: ArrayList<PaymentOption>) {
        this.list = list
        notifyDataSetChanged()
    }

    /**
     * A null adapter context falls back to the parent's, and the platform's simple_list_item_1 has
     * a single TextView as its root, which is what makes the cast hold.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder = ViewHolder(
        LayoutInflater.from(context ?: parent.context).inflate(android.R.layout.simple_list_item_1, parent, false) as TextView
    )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Entries of any other type are skipped, and nothing is bound for them.
        val option = list[position] as? EMIOption ?: return
        holder.text.text = holder.text.context.getString(R.string.payu_emi_tenure, option.months, option.interestRate.toString())
        holder.text.setOnClickListener { viewModel?.selectEmiTenure(option) }
    }

    override fun getItemCount(): Int = list.size
}
