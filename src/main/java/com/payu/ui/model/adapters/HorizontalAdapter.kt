/*
 * Shows offer names as chips in a horizontal row, one chip per name in list order, with nothing
 * happening on a tap.
 */
package com.payu.ui.model.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.payu.ui.R
import com.payu.ui.viewmodel.WalletViewModel

/** The wallet's offers for the verified number, one chip each, in a horizontal row. */
class HorizontalAdapter(private val offerNames: ArrayList<String>, private val viewModel: WalletViewModel) :
    RecyclerView.Adapter<HorizontalAdapter.ChipViewHolder>() {

    class ChipViewHolder(val chip: TextView) : RecyclerView.ViewHolder(chip)

    override fun getItemCount() = offerNames.size

    /**
     * The chip layout's root view is cast to TextView, so that layout must have a TextView at its
     * root.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ChipViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.payu_offer_chip_item, parent, false) as TextView)

    override fun onBindViewHolder(holder: ChipViewHolder, position: Int) {
        holder.chip.text = offerNames[position]
    }
}
