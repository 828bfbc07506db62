/*
 * Shows one payment type's options in a searchable list: net-banking banks (with an optional
 * top-banks grid), UPI intent apps, or offers, plus a shared header for UPI ID or currency choice
 * and an offer banner. onCreate reads the arguments. onViewCreated builds a fragment-scoped
 * NetBankingViewModel from them, binds the views, and then subscribes, so from then on LiveData
 * emissions drive each visibility, text and adapter change. Click, focus and query listeners write
 * back into that view model, closing the loop. An activity-scoped CardPaymentViewModel carries
 * offer state, the selected payment type and the payment trigger, and adapter callbacks answer
 * through it.
 */
package com.payu.ui.view.fragments

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.models.BaseApiLayer
import com.payu.base.models.EMIOption
import com.payu.base.models.InternalConfig
import com.payu.base.models.OfferInfo
import com.payu.base.models.PaymentFlowState
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentState
import com.payu.base.models.PaymentType
import com.payu.base.models.UPIOption
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.adapters.BankAdapter
import com.payu.ui.model.adapters.OfferDetailsAdapter
import com.payu.ui.model.adapters.TopBankAdapter
import com.payu.ui.model.utils.AnalyticsUtils
import com.payu.ui.model.utils.MultipleClickHandler
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.viewmodel.CardPaymentViewModel
import com.payu.ui.viewmodel.Event
import com.payu.ui.viewmodel.NetBankingViewModel
import com.payu.ui.viewmodel.ViewModelFactory
import java.util.ArrayList
import java.util.HashMap

/**
 * Each adapter this fragment builds gets this instance as its listener, so selection, validation
 * and search-error callbacks come back to the overrides below.
 */
@Suppress("DEPRECATION")
internal class NetBankingFragment : Fragment(), BankAdapter.OnBankAdapterListener, View.OnClickListener ,
    OfferDetailsAdapter.OnOfferDetailsListener {

    /**
     * Obtained from the activity's ViewModelProvider, so every fragment of the same activity
     * shares this one instance and its offer and payment state.
     */
    private lateinit var activityViewModel: CardPaymentViewModel
    /**
     * Scoped to this fragment and built by ViewModelFactory from the map assembled in
     * onViewCreated.
     */
    private lateinit var viewModel: NetBankingViewModel

    /**
     * Full option list from the arguments; the UPI header click looks up the collect option and
     * the availability of UPI and TEZOMNI in it.
     */
    private var allBanksList: ArrayList<PaymentOption>? = null
    private var bankAdapter: BankAdapter? = null
    private var topBankAdapter: TopBankAdapter? = null
    private var offerDetailsAdapter: OfferDetailsAdapter? = null
    /**
     * When non-empty, the fragment runs in offer mode: only this list reaches the view model and
     * the recycler shows offers instead of banks.
     */
    private var offersList: ArrayList<OfferInfo>? = null
    private var paymentType: PaymentType? = null
    private var paymentState: PaymentState? = null
    /**
     * Extra charge added to the order amount shown in the currency header; stays 0.0 when the
     * argument is absent.
     */
    private var additionalCharge = 0.0
    private var banksRecycler: RecyclerView? = null
    private var searchView: SearchView? = null
    private var searchEditText: EditText? = null
    private var searchIcon: ImageView? = null
    private var searchCloseButton: ImageView? = null
    private var allBanksTitle: TextView? = null
    private var searchErrorLayout: LinearLayout? = null
    private var searchErrorText: TextView? = null
    private var searchViewLayout: RelativeLayout? = null
    private var addNewCardHeader: RelativeLayout? = null
    private var changeOfferOption: RelativeLayout? = null
    private var savedOptionTitle: TextView? = null
    private var addIcon: ImageView? = null
    private var rightArrow:ImageView? =null
    private var savedOptionDetails: TextView? = null
    private var otherOptionsLayout: LinearLayout? = null
    private var siSummaryTitle: TextView? = null
    private var siSummaryLayout: RelativeLayout? = null
    private var offerTitle: TextView? = null
    private var offerDetails: TextView? = null
    private var changeOfferButton: TextView? = null
    private var offerText: TextView? = null
    private var topBanksRecycler: RecyclerView? = null
    private var topBankView: RelativeLayout? = null
    /**
     * Set on each validation callback; decides whether the top-bank or the full bank adapter
     * handles the next payment event.
     */
    private var isTopBankSelected = false

    companion object {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments every field keeps its null or 0.0 default.
        val args = arguments ?: return
        args.getParcelableArrayList<PaymentOption>("savedBanksList")
        allBanksList = args.getParcelableArrayList("allBanksList")
        offersList = args.getParcelableArrayList("offersList")
        // The safe cast yields null for a missing key or a value of another type, rather than
        // throwing.
        paymentType = args.get("paymentType") as? PaymentType
        paymentState = args.get("paymentState") as? PaymentState
        // getDouble returns 0.0 when the key is missing.
        additionalCharge = args.getDouble("additionalCharge")
    }

    @SuppressLint("UseGetLayoutInflater")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_net_banking, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Fails fast when the fragment has no activity, since every offer and payment action goes
        // through this shared model.
        activityViewModel =
            activity?.let { ViewModelProvider(it).get(CardPaymentViewModel::class.java) }
                ?: throw Exception("Invalid Activity")

        // The two modes are exclusive: offer mode passes only offersList, while the other mode
        // passes state, type and banks, each key added only when its value is non-null.
        val dataMap = HashMap<String, Any>()
        if (offersList.isNullOrEmpty()) {
            paymentState?.let { dataMap["paymentState"] = it }
            paymentType?.let { dataMap["paymentType"] = it }
            allBanksList?.let { dataMap["allBanksList"] = it }
        } else {
            // Store offersList ArrayList<OfferInfo!!>? if valid
            offersList?.let { dataMap["offersList"] = it }
        }

        // The factory and its map are used only when no NetBankingViewModel exists yet in this
        // fragment's store; otherwise the existing instance, with its first data, is returned.
        val factory = ViewModelFactory(requireActivity().application, dataMap)
        viewModel = ViewModelProvider(
            this, factory
        ).get(NetBankingViewModel::class.java)

        adjustSearchIconMargin()
        // Logs the level prefix with the enum name, e.g. "L2 NB" for net banking outside L3.
        if (viewModel.isL3) {
            activityViewModel.logEvent("L3 " + this.paymentType?.name)
        } else {
            activityViewModel.logEvent("L2 " + this.paymentType?.name)
        }
        // Views and listeners are bound before the observers are registered, because the handlers
        // write to those view fields.
        bindViews(view)
        observeViewModel()
    }

    /**
     * Pulls the SearchView's search button 12dp toward the end via a negative margin. The cast
     * assumes the button's parent is a LinearLayout. Does nothing while searchIcon is unbound.
     */
    private fun adjustSearchIconMargin() {
        val searchIcon = searchIcon ?: return
        val params = searchIcon.layoutParams as LinearLayout.LayoutParams
        params.marginEnd = searchIcon.resources.getDimension(R.dimen.payu_dimen_minus_12dp).toInt()
        searchIcon.layoutParams = params
    }

    /**
     * The observers use viewLifecycleOwner and so stop with the view. Each handler null-checks its
     * views because bindViews fills them only after onViewCreated has started.
     */
    private fun observeViewModel() = with(viewModel) {
        searchText.observe(viewLifecycleOwner) { setSearchText(it) }
        searchIconified.observe(viewLifecycleOwner) { setSearchIconified(it) }
        hideKeyboard.observe(viewLifecycleOwner) { hideKeyboard(it) }
        searchHintDrawable.observe(viewLifecycleOwner) { setSearchHintDrawable(it) }
        searchWidth.observe(viewLifecycleOwner) { setSearchWidth(it) }
        resetBankSelection.observe(viewLifecycleOwner) { resetBankSelection(it) }
        searchCloseVisible.observe(viewLifecycleOwner) { setSearchCloseVisibility(it) }
        allBanksTitleVisible.observe(viewLifecycleOwner) { toggleAllBanksTitle(it) }
        searchQuery.observe(viewLifecycleOwner) { filterAdapters(it) }
        searchIconVisible.observe(viewLifecycleOwner) { adjustSearchIconMargin() }
        allBanksTitle.observe(viewLifecycleOwner) { setAllBanksTitle(it) }
        focusSearch.observe(viewLifecycleOwner) { focusSearchEditText(it) }
        upiSectionVisible.observe(viewLifecycleOwner) { showUpiSection(it) }
        savedOptionDetailsVisible.observe(viewLifecycleOwner) { showSavedOptionDetails(it) }
        offerTextVisible.observe(viewLifecycleOwner) { toggleOfferText(it) }
        currencySectionVisible.observe(viewLifecycleOwner) { showCurrencySection(it) }
        banksList.observe(viewLifecycleOwner) { setBanksList(it) }
        offerDetailsList.observe(viewLifecycleOwner) { setOfferDetailsAdapter(it) }
        searchViewVisible.observe(viewLifecycleOwner) { toggleSearchView(it) }
        searchViewLayoutVisible.observe(viewLifecycleOwner) { toggleSearchViewLayout(it) }
        siSummaryTitle.observe(viewLifecycleOwner) { showSiSummaryTitle(it) }
        // These three observe the activity-scoped model, so events raised by other screens of the
        // same activity reach this fragment too.
        activityViewModel.offerDetailsVisible.observe(viewLifecycleOwner) {
            showOfferDetails(it)
        }
        activityViewModel.paymentTypeSelected.observe(viewLifecycleOwner) { dispatchPaymentType(it) }
        activityViewModel.paymentEvent.observe(viewLifecycleOwner) { onPaymentEvent(it) }
        topBanksVisible.observe(viewLifecycleOwner) { visible -> toggleTopBanks(visible!!) }
    }

    /**
     * The text goes into SearchView's own query field, so the query listener set in bindViews also
     * receives it.
     */
    private fun setSearchText(text: String?) {
        searchEditText?.setText(text)
    }

    private fun toggleSearchView(isVisible: Boolean) {
        searchView?.visibility = if (isVisible) View.GONE else View.VISIBLE
    }

    private fun toggleSearchViewLayout(isVisible: Boolean) {
        searchViewLayout?.visibility = if (isVisible) View.GONE else View.VISIBLE
    }

    private fun toggleAllBanksTitle(isVisible: Boolean) {
        allBanksTitle?.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    private fun setAllBanksTitle(data: String?) {
        allBanksTitle?.text = data
    }

    /**
     * The header is shared with the currency section, and whichever section emits last sets its
     * texts. The details line starts hidden here and is shown only by savedOptionDetailsVisible.
     */
    private fun showUpiSection(show: Boolean) {
        if (show) {
            addNewCardHeader?.visibility = View.VISIBLE
            savedOptionTitle?.text = context?.getString(R.string.payu_pay_by_upi_id)
            savedOptionDetails?.text = context?.getString(R.string.payu_or_phone_number)
            savedOptionDetails?.visibility = View.GONE
        } else {
            addNewCardHeader?.visibility = View.GONE
        }
    }

    /**
     * A false value leaves the current visibility unchanged.
     */
    private fun showSavedOptionDetails(show: Boolean) {
        if (show) {
            savedOptionDetails?.visibility = View.VISIBLE
        }
    }

    private fun toggleOfferText(show: Boolean) {
        if (show) offerText?.visibility = View.VISIBLE else offerText?.visibility = View.GONE
    }

    /**
     * Shows the order amount plus additionalCharge. For example, amount "100.00" with a charge of
     * 2.5 gives 102.5, which is passed to Utils.formatAmount as "102.5". A non-numeric or missing
     * amount gives null and is passed on as null. The add icon is replaced and the arrow hidden,
     * so the header no longer looks like a navigation row.
     */
    private fun showCurrencySection(show: Boolean) {
        if (show) {
            val apiLayer = SdkUiInitializer.getApiLayer()
            val originalAmount = apiLayer?.payUPaymentParams?.amount?.toDoubleOrNull()
            val updatedAmount = originalAmount?.plus(additionalCharge)

            addNewCardHeader?.visibility = View.VISIBLE
            savedOptionTitle?.text = context?.getString(R.string.payu_choose_currency_to_pay)

            savedOptionDetails?.let {
                it.text = context?.getString(
                    R.string.payu_equivalent_to_amount,
                    Utils.formatAmount(updatedAmount?.toString())
                )
            }

            savedOptionDetails?.visibility = View.VISIBLE
            addIcon?.setImageResource(R.drawable.payu_all_currencies)
            rightArrow?.visibility = View.GONE
        } else {
            addNewCardHeader?.visibility = View.GONE
        }
    }

    /**
     * The banner needs a bank adapter, so it stays hidden in offer mode. setBanksList calls this
     * again so the banner catches up after the adapter is created.
     */
    private fun showOfferDetails(isVisible: Boolean) {
        if (bankAdapter != null) {
            if (isVisible) {
                changeOfferOption?.visibility = View.VISIBLE
                offerTitle?.text = InternalConfig.getOfferInfo()?.title
                offerDetails?.text = InternalConfig.getOfferInfo()?.description
            } else {
                changeOfferOption?.visibility = View.GONE
            }
        } else {
            changeOfferOption?.visibility = View.GONE
        }
    }

    private fun toggleTopBanks(show: Boolean) {
        if (show) {
            topBankView?.visibility = View.VISIBLE
            topBanksRecycler?.visibility = View.VISIBLE
        } else {
            topBankView?.visibility = View.GONE
            topBanksRecycler?.visibility = View.GONE
        }
    }

    /**
     * Only a true value requests focus; false does not take focus away.
     */
    private fun focusSearchEditText(focus: Boolean) {
        if (focus) {
            searchEditText?.requestFocus()
        }
    }

    /**
     * Skips hiding when the activity is gone, finishing or destroyed, since requireActivity would
     * throw or the window would be invalid. A null window token leaves the keyboard as is.
     */
    private fun hideKeyboard(hide: Boolean) {
        if (activity != null && activity?.isFinishing != true && !requireActivity().isDestroyed) {
            val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(searchEditText?.windowToken, 0)
        }
    }

    /**
     * Drops the list's current selection; the search click emits this so that filtering starts
     * from an unselected list.
     */
    private fun resetBankSelection(reset: Boolean) {
        if (reset) {
            bankAdapter?.resetSelection()
        }
    }

    /**
     * Sets the width on the existing LayoutParams; onSearchClick supplies MATCH_PARENT when the
     * search expands.
     */
    private fun setSearchWidth(width: Int?) {
        val view = searchView ?: return
        view.layoutParams.width = width!!
    }

    /**
     * Adds the search hint icon at the start of the field with 8dp padding; a false value leaves
     * any icon already set.
     */
    private fun setSearchHintDrawable(show: Boolean) {
        if (show) {
            searchEditText?.let {
                it.setCompoundDrawablesWithIntrinsicBounds(R.drawable.payu_search_hint, 0, 0, 0)
                it.compoundDrawablePadding =
                    activity!!.resources.getDimension(R.dimen.payu_dimen_8dp).toInt()
            }
        }
    }

    private fun setSearchIconified(iconified: Boolean) {
        searchView?.setIconified(iconified)
    }

    private fun setSearchCloseVisibility(visible: Boolean) {
        searchCloseButton?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * The bank adapter takes precedence, and the offer adapter is filtered only when no bank list
     * was built. Filtering runs through Android's Filter, whose results are published
     * asynchronously.
     */
    private fun filterAdapters(query: String?) {
        if (bankAdapter != null) {
            bankAdapter?.filter?.filter(query)
        } else {
            offerDetailsAdapter?.filter?.filter(query)
        }
    }

    /**
     * A null or empty title leaves the layout and text as they were, so the summary never hides
     * once it has been shown.
     */
    private fun showSiSummaryTitle(title: String?) {
        title?.takeIf { it.isNotEmpty() }?.let {
            siSummaryLayout?.visibility = View.VISIBLE
            siSummaryTitle?.text = it
        }
    }

    /**
     * For UPI, raises the header, details and offer-text flags and narrows the list to intent apps
     * via Utils.getIntentAppsList. Every other type lists paymentOptions unchanged. Setting
     * banksList reaches setBanksList through its observer.
     */
    private fun dispatchPaymentType(selected: Boolean?) {
        val type = this.paymentType ?: return
        val vm = this.viewModel ?: return

        when (type) {
            PaymentType.UPI -> {
                vm.upiSectionVisible.value =
                    Utils.isPaymentTypeAvailable(vm.paymentOptions!!, PaymentType.UPI)
                vm.savedOptionDetailsVisible.value =
                    Utils.isPaymentOptionAvailable(vm.paymentOptions!!, "TEZOMNI")
                vm.offerTextVisible.value =
                    Utils.isOfferSelected() && Utils.isOfferAvailable("UPI", PaymentType.UPI)
                vm.banksList.value = vm.paymentOptions?.let { Utils.getIntentAppsList(it) }
            }

            else -> {
                vm.banksList.value = vm.paymentOptions
            }
        }
    }

    /**
     * The first entry's type decides the layout, so the list is read as non-empty. A net-banking
     * list builds the top-banks grid when Utils.getTopBankList() has entries; any other case hides
     * the grid. Each emission builds fresh adapters, which drops any earlier selection.
     */
    private fun setBanksList(list: ArrayList<PaymentOption>?) {
        list?.let {
            if (it[0].paymentType == PaymentType.NB && Utils.getTopBankList().isNotEmpty()) {
                topBankAdapter = TopBankAdapter(
                    requireActivity(),
                    this@NetBankingFragment,
                    paymentType!!,
                    Utils.getTopBankList(),
                    paymentState,
                    childFragmentManager
                )
                topBanksRecycler?.adapter = topBankAdapter

            } else {
                topBanksRecycler?.visibility = View.GONE
                topBankView?.visibility= View.GONE
            }
            bankAdapter =
                BankAdapter(
                    requireActivity(),
                    this@NetBankingFragment,
                    paymentType!!,
                    it,
                    paymentState
                )
            banksRecycler?.adapter = bankAdapter
            showOfferDetails(activityViewModel.offerDetailsVisible.value == true)
        }
    }

    /**
     * Offer mode shares the same recycler as the banks, and the change-offer banner is hidden
     * while offers are listed.
     */
    private fun setOfferDetailsAdapter(list: ArrayList<OfferInfo>?) {
        list?.let {
            offerDetailsAdapter = OfferDetailsAdapter(activity!!, this@NetBankingFragment, it, activityViewModel)
            banksRecycler?.adapter = offerDetailsAdapter
            changeOfferOption?.visibility = View.GONE
        }
    }

    /**
     * Records which adapter raised the validation, so onPaymentEvent later calls makePayment on
     * that same adapter. Passes the validity to the shared model for offer state and amounts.
     */
    override fun openBottomSheetOnValidation(
        isOfferValid: Boolean,
        isTopBankAdapter: Boolean
    ) {
        isTopBankSelected = isTopBankAdapter
        activityViewModel.setOfferValid(isOfferValid)
        activityViewModel.updateOfferAmounts(
            isOfferValid = isOfferValid
        )
    }

    /**
     * Only EMI options with a nested list react. A bank option builds a payment model from the
     * current paymentState and hands it to the API layer with a toolbar showing its additional
     * charge. Any other EMI option opens its sub-options through selectEmiOptions.
     */
    override fun emiSelected(paymentOption: PaymentOption) {
        if (paymentOption.optionList != null && paymentOption is EMIOption) {
            // condition to check if the selected option is EMI bank option
            if (paymentOption.isBankOption) {
                activity?.let { fragmentActivity ->
                    var apiLayer: BaseApiLayer? = SdkUiInitializer.getApiLayer()

                    if (apiLayer != null) {
                        val paymentFlowState = PaymentFlowState()
                        paymentFlowState.paymentState = paymentState
                        val paymentModel = Utils.getPaymentModel(
                            paymentOption, paymentFlowState
                        )
                        apiLayer.updatePaymentState(
                            paymentModel,
                            ViewUtils.getToolbar(fragmentActivity.applicationContext,paymentOption.additionalCharge)
                        )
                    }
                }

            } else {
                activityViewModel.selectEmiOptions(paymentOption.optionList!!, PaymentType.EMI)
            }
        }
    }

    /**
     * A discount applies only to a non-cashback offer that has one. For example, an amount of
     * "1000" with a discount of 100 sends 900 along with the option's charge, GST and eNACH flag.
     * The TWID and OLAM bank codes also push this selection's offer validity to the shared model.
     */
    @SuppressLint("SuspiciousIndentation")
    override fun itemSelected(paymentOption: PaymentOption, isOfferValid: Boolean) {
        val amount: Double?
        if (InternalConfig.getOfferInfo()?.offerType != "CASHBACK"
            && InternalConfig.getOfferInfo()?.discountDetailsOfOffers?.discount != null
        ) {
            val apiLayer: BaseApiLayer? = SdkUiInitializer.getApiLayer()
            val beforeAmount = apiLayer?.payUPaymentParams?.amount?.toDouble()
            amount =
                if (beforeAmount != null) {
                    beforeAmount - InternalConfig.getOfferInfo()?.discountDetailsOfOffers?.discount!!
                } else {
                    null
                }
            activityViewModel.updateOfferAmounts(
                amount,
                paymentOption.additionalCharge,
                paymentOption.gst,
                Utils.isEnachPayment(paymentOption.paymentType),
                true
            )
        }
        // Check if bankCode is "TWID" or "OLAM" and update offer status accordingly
        val bankCode = Utils.getValueFromPaymentOption(
            "bankCode",
            paymentOption.otherParams as? HashMap<*,*>
        ).toString()

        if (bankCode == "TWID" || bankCode == "OLAM") {
            activityViewModel.setOfferValid(isOfferValid)
        }

    }


    /**
     * The second argument is true only when the offer carries discount details and is not of type
     * CASHBACK.
     */
    override fun itemUnSelected() {
        activityViewModel?.onOfferStatusChanged(
            Utils.isEnachPayment(paymentType),
            (InternalConfig.getOfferInfo()?.discountDetailsOfOffers != null &&
                InternalConfig.getOfferInfo()?.offerType != "CASHBACK")
        )
    }

    /**
     * Taps on the search-error or other-options area take focus off the search field, which
     * collapses or keeps the query as onSearchFocusChanged decides.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.llSearchError, R.id.llOtherOptions -> clearSearchFocus()

            // Uses VPAEligibility whenever UPI is offered, and shows the details line when TEZOMNI
            // is offered too. Without UPI it falls back to MobileEligibility. If no UPIOption
            // collect entry exists, a snackbar asks for another payment method.
            R.id.rlHeaderAddNewCard -> {
                val upiCollectOption = Utils.getUpiCollectPaymentOption(allBanksList!!)
                if (upiCollectOption != null && upiCollectOption is UPIOption) {
                    val paymentFlowState = PaymentFlowState()
                    if (Utils.isPaymentOptionAvailable(allBanksList!!, "UPI") &&
                        Utils.isPaymentOptionAvailable(
                            allBanksList!!,
                            "TEZOMNI",
                        )
                    ) {
                        paymentFlowState.paymentState = PaymentState.VPAEligibility
                        savedOptionDetails?.visibility = View.VISIBLE
                    } else if(Utils.isPaymentOptionAvailable(
                            allBanksList!!, "UPI",
                        )){
                        paymentFlowState.paymentState = PaymentState.VPAEligibility
                    }
                    else {
                        paymentFlowState.paymentState = PaymentState.MobileEligibility
                    }

                    navigateToPaymentModel(upiCollectOption, paymentFlowState)
                    AnalyticsUtils.logL2ClickEvents(requireContext(),PaymentType.UPI,"Other")
                } else {
                    ViewUtils.showSnackBar(
                        context?.getString(R.string.payu_please_try_another_payment),
                        R.drawable.payu_upi, requireActivity()
                    )
                }
            }

            R.id.changeOfferButton -> {
                if (MultipleClickHandler.isSafeOnClickListener()) {
                    activityViewModel.onChangeOfferClicked()
                }
            }
        }
    }
    /**
     * Wraps the option and flow state into a payment model parcelled under "paymentModel". Adds a
     * WalletFragment tagged "WalletFragment" through the shared model, which performs the fragment
     * transaction.
     */
    private fun navigateToPaymentModel(paymentOption: PaymentOption, paymentFlowState: PaymentFlowState) {
        activityViewModel.addFragment(
            WalletFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(
                        "paymentModel",
                        Utils.getPaymentModel(paymentOption, paymentFlowState)
                    )
                }
            }, "WalletFragment"
        )
    }

    /**
     * The event's content is not read; a non-null event triggers makePayment on the adapter chosen
     * by isTopBankSelected.
     */
    private fun onPaymentEvent(event: Event<*>?) {
        event ?: return
        if (isTopBankSelected) {
            topBankAdapter?.makePayment()
        } else {
            bankAdapter?.makePayment()
        }
    }

    /**
     * Binds views from fragment_net_banking and installs every listener, which must happen before
     * observeViewModel runs. The top banks use a three-column grid and the full list a vertical
     * list.
     */
    private fun bindViews(view: View) {
        banksRecycler = view.findViewById(R.id.rvAllBanks)
        addNewCardHeader = view.findViewById(R.id.rlHeaderAddNewCard)
        searchViewLayout = view.findViewById(R.id.rlSearchView)
        val rvQuickOptions = view.findViewById<RecyclerView>(R.id.rv_quick_options)
        val llQuickOptions = view.findViewById<LinearLayout>(R.id.ll_quick_options)
        otherOptionsLayout = view.findViewById(R.id.llOtherOptions)
        val globalVaultTitle = view.findViewById<TextView>(R.id.tvGlobalVaultTitle)
        allBanksTitle = view.findViewById(R.id.tvAllBanks)
        searchErrorLayout = view.findViewById(R.id.llSearchError)
        searchErrorText = view.findViewById(R.id.tvSearchErrorText)
        savedOptionTitle = view.findViewById(R.id.tvAccessSavedOption)
        addIcon = view.findViewById(R.id.ivAddIcon)
        rightArrow = view.findViewById(R.id.ivRightArrow)
        savedOptionDetails = view.findViewById(R.id.tvAccessSavedOptionDetails)
        siSummaryTitle = view.findViewById(R.id.tv_si_summary_title)
        siSummaryLayout = view.findViewById(R.id.tv_si_summary_title_layout)
        offerTitle = view.findViewById(R.id.tvOfferTitle)
        offerDetails = view.findViewById(R.id.tvOfferDetails)
        changeOfferButton = view.findViewById(R.id.changeOfferButton)
        changeOfferOption = view.findViewById(R.id.changeOfferOption)
        offerText = view.findViewById(R.id.tvOfferText)
        changeOfferButton?.setOnClickListener(this)
        banksRecycler?.layoutManager = LinearLayoutManager(context)
        topBanksRecycler = view.findViewById(R.id.rvTopBanks)
        topBanksRecycler?.layoutManager = GridLayoutManager(context, 3)
        topBankView= view.findViewById(R.id.rlTopBankView)

        searchView = view.findViewById(R.id.searchView)
        // The query field, search button and close button are SearchView's internal children,
        // found by their ids.
        searchEditText = searchView?.findViewById<EditText>(R.id.search_src_text)
        searchIcon = searchView?.findViewById<ImageView>(R.id.search_button)
        searchCloseButton = searchView?.findViewById<ImageView>(R.id.search_close_btn)
        searchCloseButton?.setOnClickListener { onClearSearchClick(it) }
        changeOfferButton?.setOnClickListener { onChangeOfferClick(it) }
        searchEditText?.onFocusChangeListener =
            View.OnFocusChangeListener { v, hasFocus -> onSearchFocusChanged(v, hasFocus) }
        searchView?.setOnSearchClickListener { onSearchClick(it) }

        // Both submitting and typing feed the same view-model call. Returning false leaves
        // SearchView's default handling in place.
        searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(newText: String?): Boolean {
                viewModel?.onSearchTextChanged(newText)
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                viewModel?.onSearchTextChanged(newText)
                return false
            }
        })
        // Starts every new view with an empty query and a reset search state, then moves focus off
        // the field.
        searchView?.setQuery("", false)
        viewModel?.resetSearchState()
        clearSearchFocus()

        otherOptionsLayout?.setOnClickListener(this)
        searchErrorLayout?.setOnClickListener(this)
        addNewCardHeader?.setOnClickListener(this)

    }

    /**
     * Swaps the list for the error panel while a search has no match, showing the query text in
     * the message.
     */
    override fun showError(shouldShowErrorView: Boolean, searchText: String?) {
        if (shouldShowErrorView) {
            banksRecycler?.visibility = View.GONE
            searchErrorLayout?.visibility = View.VISIBLE
            searchErrorText?.text = resources.getString(R.string.payu_no_results_found_related_to, searchText)
        } else {
            banksRecycler?.visibility = View.VISIBLE
            searchErrorLayout?.visibility = View.GONE
        }
    }

    /**
     * Clears the query, keeps focus in the field for new typing and hides the close button.
     */
    private fun onClearSearchClick(view: View) {
        val vm = this.viewModel ?: return
        vm.searchText.value = ""
        vm.focusSearch.value = true
        vm.searchCloseVisible.value = false
    }

    /**
     * Debounced with a 2000 ms window, so rapid taps trigger only one change-offer action.
     */
    private fun onChangeOfferClick(view: View) {
             if (MultipleClickHandler.isSafeOnClickListener(2000)) {
            activityViewModel.onChangeOfferClicked()
        }
    }

    /**
     * Expanding the search hides the all-banks title, widens the view to the full parent width,
     * clears the list selection and shows the hint icon.
     */
    private fun onSearchClick(view: View) {
        val vm = this.viewModel ?: return
        vm.allBanksTitleVisible.value = false
        vm.searchCloseVisible.value = false
        vm.resetBankSelection.value = true
        vm.searchWidth.value = ViewGroup.LayoutParams.MATCH_PARENT
        vm.searchHintDrawable.value = true
    }

    /**
     * On losing focus, a non-empty query is kept and only the keyboard is hidden, while an empty
     * query resets the search state.
     */
    private fun onSearchFocusChanged(view: View, hasFocus: Boolean) {
        if (!hasFocus) {
            viewModel?.let {
                val query = searchEditText?.text.toString()
                if (query.isNotEmpty()) {
                    it.hideKeyboard.value = true
                } else {
                    viewModel?.resetSearchState()
                }
            }
        }
    }

    /**
     * Moves focus to the search layout only while the field holds it and the layout can take
     * focus. The field then loses focus, which runs onSearchFocusChanged.
     */
    private fun requestSearchViewFocus() {
        val edit = this.searchEditText
        edit?.let {
            if (edit.hasFocus()) {
                 if (searchViewLayout?.isFocusable == true)
                    searchViewLayout!!.requestFocus()
            }
        }
    }

    private fun clearSearchFocus() {
        requestSearchViewFocus()
    }
}
