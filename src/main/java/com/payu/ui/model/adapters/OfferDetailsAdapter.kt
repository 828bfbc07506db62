/*
 * Lists offers with a title, a description and a radio button, which is checked when the offer's
 * offerKey matches that of the global InternalConfig.offerInfo. Filtering searches the full list
 * and swaps in the matches, then tells the listener whether nothing matched. A tap writes the
 * global offer first, lets the view model react, and then pops the back stack to close the list.
 */
package com.payu.ui.model.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.RadioButton
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.models.InternalConfig
import com.payu.base.models.OfferInfo
import com.payu.ui.R
import com.payu.ui.viewmodel.CardPaymentViewModel

/**
 * The offers to choose from, filtered by the search query, the chosen one checked. Choosing one
 * makes it the checkout's offer: the screens' offer rows and the amounts follow, and the list closes.
 */
class OfferDetailsAdapter(
    private val activity: FragmentActivity,
    private val listener: OnOfferDetailsListener,
    private val offers: ArrayList<OfferInfo>,
    private val viewModel: CardPaymentViewModel
) : RecyclerView.Adapter<OfferDetailsAdapter.ViewHolder>(), Filterable {

    /**
     * This starts as the full list itself. A filter run replaces it with its matches, while offers
     * stays the source that every later run searches.
     */
    private var shown: List<OfferInfo> = offers

    override fun getItemCount() = shown.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.payu_offer_item, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val offer = shown[position]
        holder.title.text = offer.title
        holder.details.text = offer.description
        // The check compares keys, not identity, so an offer chosen from an earlier or filtered
        // list still shows as checked.
        holder.checked.isChecked = InternalConfig.offerInfo?.offerKey == offer.offerKey
        // The global is set before onOfferChanged so that the view model reads the new offer.
        // Popping afterwards returns to the screen that opened the list.
        holder.itemView.setOnClickListener {
            InternalConfig.offerInfo = offer
            viewModel.onOfferChanged()
            activity.supportFragmentManager.popBackStack()
        }
    }

    /**
     * Each offer is searched by its title and description joined with a space, so a query can
     * match either one.
     */
    override fun getFilter(): Filter = textFilter(offers, { "${it.title} ${it.description}" }) { matches, query ->
        shown = matches
        notifyDataSetChanged()
        // An empty match list asks the listener to show its no-results row for the query.
        listener.showError(matches.isEmpty(), query)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val checked: RadioButton = itemView.findViewById(R.id.rbOffer)
        val title: TextView = itemView.findViewById(R.id.tvOfferTitle)
        val details: TextView = itemView.findViewById(R.id.tvOfferDetails)
    }

    interface OnOfferDetailsListener {
        /** After filtering: no match shows the no-results row for [searchText]. */
        fun showError(shouldShowErrorView: Boolean, searchText: String?)
    }
}
