/*
 * Drives an EMI tenure screen. It picks one of five layouts from the PaymentState in its
 * arguments, binds the matching input handlers to that layout, and then reflects two view models
 * into the views. The fragment-scoped EmiTenuresViewModel holds tenure, verification, summary,
 * overlay and bottom-sheet state, while the activity-scoped CardPaymentViewModel carries offer
 * changes and the total amount. Clicks and checkbox changes write to the view models, and the
 * LiveData observers registered in observeViewModelData update the views, open or dismiss a
 * RoundedCornerBottomSheet, or start an EMI calculation through SdkUiInitializer.apiLayer. The
 * sheet reports back through getInflatedView, and some state also passes through the static
 * InternalConfig fields.
 */
package com.payu.ui.view.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.models.EMIOption
import com.payu.base.models.InternalConfig
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentState
import com.payu.base.models.calculateEmi.CalculateEmiRequest
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.adapters.EmiTenuresAdapter
import com.payu.ui.model.utils.ImageViewUtils
import com.payu.ui.model.utils.MultipleClickHandler
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.model.widgets.RoundedCornerBottomSheet
import com.payu.ui.view.fragments.handlers.ActionsHandler
import com.payu.ui.view.fragments.handlers.CardNumberHandler
import com.payu.ui.view.fragments.handlers.CardVerifyErrorHandler
import com.payu.ui.view.fragments.handlers.EmiDetailsHandler
import com.payu.ui.view.fragments.handlers.ExpiryCvvHandler
import com.payu.ui.view.fragments.handlers.PanHandler
import com.payu.ui.view.fragments.handlers.TotalAmountHandler
import com.payu.ui.viewmodel.CardPaymentViewModel
import com.payu.ui.viewmodel.EmiTenuresViewModel
import com.payu.ui.viewmodel.ViewModelFactory
import java.util.ArrayList

/**
 * Acts as the listener for its own buttons, for the save-card checkbox, for offer callbacks from
 * ActionsHandler and for callbacks from the bottom sheet it shows.
 */
internal class EmiTenureFragment : Fragment(), View.OnClickListener, ActionsHandler.OfferUiInterface,
    RoundedCornerBottomSheet.OnBottomSheetListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Starts as an empty list, is replaced in onCreate from the "emiList" argument, and is
     * replaced again with cloned copies whenever emiOptionList emits.
     */
    private var paymentOptions: ArrayList<PaymentOption>? = ArrayList()
    /**
     * Read once in onCreateView to choose which layout and which handlers to build.
     */
    private var paymentState: PaymentState? = null
    /**
     * Scoped to this fragment through ViewModelFactory, so a new instance is created for each
     * fragment instance.
     */
    private var emiViewModel: EmiTenuresViewModel? = null
    /**
     * Scoped to the activity, so it is the same instance any other fragment of that activity gets
     * from ViewModelProvider.
     */
    private var sharedViewModel: CardPaymentViewModel? = null
    private var actionsHandler: ActionsHandler? = null
    private var expiryCvvHandler: ExpiryCvvHandler? = null
    private var verifyErrorHandler: CardVerifyErrorHandler? = null
    private var cardNumHandler: CardNumberHandler? = null
    private var panHandler: PanHandler? = null
    private var tenuresAdapter: EmiTenuresAdapter? = null
    /**
     * Holds only the most recently shown sheet, so every dismiss call in this class targets that
     * latest sheet.
     */
    private var bottomSheet: RoundedCornerBottomSheet? = null
    private var emiIcon: ImageView? = null
    private var footerEmiName: TextView? = null
    private var payButton: Button? = null
    private var siSummaryTitle: TextView? = null
    private var siSummaryTitleLayout: RelativeLayout? = null
    private var totalAmountHandler: TotalAmountHandler? = null
    private var emiDetailsHandler: EmiDetailsHandler? = null
    private var emiSummaryLayout: RelativeLayout? = null
    private var processingFeeLayout: RelativeLayout? = null
    private var changeOfferLayout: RelativeLayout? = null
    private var changeOfferButton: TextView? = null
    private var emiSummaryTitle: TextView? = null
    private var processingFeeTitle: TextView? = null
    private var offerTitle: TextView? = null
    private var offerDescription: TextView? = null
    private var addCardLayout: LinearLayout? = null
    /**
     * Kept so the same listener instance can be removed from addCardLayout when the overlay is
     * hidden.
     */
    private var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    private var addCardScrollView: NestedScrollView? = null
    /**
     * Looked up in the activity's layout rather than in this fragment's view.
     */
    private var activityScrollView: NestedScrollView? = null
    private var transparentView: View? = null
    private var switchSaveCardLayout: RelativeLayout? = null
    private var savedCardNudgeIcon: ImageView? = null
    private var saveCardNudgePayButton: Button? = null
    private var continueWithoutSavingText: TextView? = null
    private var saveCardCheckBox: CheckBox? = null
    /**
     * Copied from nudgeFromIcon; when true the save-card nudge opens with a back button instead of
     * the pay actions.
     */
    private var nudgeBackMode: Boolean = false

    /**
     * Routes clicks by view id; only the pay and change-offer branches go through
     * MultipleClickHandler.isSafeOnClickListener.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.btnPay -> {
                if (MultipleClickHandler.isSafeOnClickListener()) {
                    ViewUtils.hideSoftKeyboard(requireActivity())
                    // The checkbox state is written to the selected option before deciding, so the
                    // option already reflects an unchecked box when the nudge is shown instead.
                    saveCardCheckBox?.let {
                        emiViewModel?.selectedEmiOption?.value?.shouldSaveCard = it.isChecked
                    }
                    // Payment is held back only when the save-card switch is visible and
                    // unchecked; a hidden switch or a checked box goes straight to makePayment.
                    if (switchSaveCardLayout?.visibility == VISIBLE && saveCardCheckBox?.isChecked == false) {
                        emiViewModel?.showSaveCardNudge()
                    } else {
                        emiViewModel?.makePayment()
                    }
                }
            }

            R.id.changeOfferButton -> {
                // This branch passes 2000L to the click guard, while the pay branch uses the call
                // without an argument.
                if (MultipleClickHandler.isSafeOnClickListener(2000L)) {
                    sharedViewModel?.changeOffer()
                }
            }

            // Setting showOverlay to false triggers the showOverlay observer, which removes the
            // layout listener, hides this view and gives touch back to both scroll views.
            R.id.transparentView -> {
                emiViewModel?.apply {
                    showOverlay.value = false
                    overlayClicked.value = true
                }
            }

            // nudgeFromIcon is set before bottomSheetLayout, so its observer has already set
            // nudgeBackMode to true by the time the sheet inflates and setupSaveCardNudge reads
            // it.
            R.id.ivSavedCardNudge -> {
                emiViewModel?.apply {
                    hideKeyboard.value = true
                    nudgeFromIcon.value = true
                    bottomSheetLayout.value = R.layout.save_card_nudge_bottomsheet
                }
            }
        }
    }

    /*
    Observes the live data of both view models and updates the views accordingly.
    */
    private fun observeViewModelData() {
        emiViewModel?.apply {
            // The title row is only ever made visible here; a null or empty summary leaves it as
            // it was.
            siSummaryText.observe(viewLifecycleOwner) { summary ->
                if (!summary.isNullOrEmpty()) {
                    siSummaryTitleLayout?.visibility = VISIBLE
                    siSummaryTitle?.text = summary
                }
            }

            isVerified.observe(viewLifecycleOwner) { verified ->
            }

            isPayEnabled.observe(viewLifecycleOwner) { shouldEnable ->
                if (shouldEnable) ViewUtils.enableView(payButton)
                else ViewUtils.disableView(payButton)
            }

            emiIconDetails.observe(viewLifecycleOwner) { imageDetail ->
                ImageViewUtils.setImage(emiIcon, imageDetail)
            }

            footerBankName.observe(viewLifecycleOwner) { bankName ->
                footerEmiName?.text = bankName
            }
            // Builds a fresh list of clones, so the tenure adapter gets copies rather than the
            // objects the view model emitted; every element must be an EMIOption or the cast
            // throws.
            emiOptionList.observe(viewLifecycleOwner) { emiOptions ->
                paymentOptions = ArrayList()
                emiOptions.forEach { bank ->
                    paymentOptions?.add((bank as EMIOption).clone() as EMIOption)
                }
                // Clears the shared interest value each time a new option list arrives.
                InternalConfig.interestCharged = null
            }
            // Each emitted layout id creates and shows a new sheet in the activity's fragment
            // manager, skipped while the activity is finishing or destroyed.
            bottomSheetLayout.observe(viewLifecycleOwner) { layoutId ->
                if (!requireActivity().isFinishing && !requireActivity().isDestroyed) {
                    bottomSheet = RoundedCornerBottomSheet.newInstance(layoutId)
                    bottomSheet?.apply {
                        show(this@EmiTenureFragment.requireActivity().supportFragmentManager, tag)
                    }
                    // The listener is attached after show, and getInflatedView is how the sheet
                    // hands its inflated view back to this fragment.
                    bottomSheet?.setListener(this@EmiTenureFragment)
                }
            }

            dismissBottomSheet.observe(viewLifecycleOwner) { shouldDismiss ->
                if (shouldDismiss) bottomSheet?.dismiss()
            }

            dismissBottomSheet.observe(viewLifecycleOwner) { shouldDismiss ->
                if (shouldDismiss) bottomSheet?.dismiss()
            }

            showProgress.observe(viewLifecycleOwner) { showLoader ->
                if (showLoader) ViewUtils.showProgressDialog(context)
                else ViewUtils.hideProgressDialog()
            }

            // A null summary hides the whole row instead of showing an empty title.
            emiSummaryText.observe(viewLifecycleOwner) { emiSummary ->
                if (emiSummary != null) {
                    emiSummaryLayout?.visibility = VISIBLE
                    emiSummaryTitle?.text = emiSummary
                } else {
                    emiSummaryLayout?.visibility = GONE
                }
            }

            processingFeeText.observe(viewLifecycleOwner) { processingFee ->
                if (processingFee != null) {
                    processingFeeLayout?.visibility = VISIBLE
                    processingFeeTitle?.text = processingFee
                } else {
                    processingFeeLayout?.visibility = GONE
                }
            }

            // Forwards each new total to the shared view model. isEmiOffer is true when a
            // non-cashback offerInfo exists or any emiOfferInfo exists; for example, a CASHBACK
            // offerInfo with no emiOfferInfo gives false.
            totalAmount.observe(viewLifecycleOwner) { total ->
                sharedViewModel?.apply {
                    updateTotalAmount(
                        total,
                        isEmiOffer = (InternalConfig.offerInfo?.offerType != "CASHBACK" && InternalConfig.offerInfo != null)
                                || InternalConfig.emiOfferInfo != null
                    )
                }
            }

            // Shows the progress dialog and then hands the request and the EMI view model to the
            // API layer; posting to calculateEmiRequest is how the no-cost offer path below starts
            // a recalculation.
            calculateEmiRequest.observe(viewLifecycleOwner) { emiRequest ->
                emiViewModel?.let { viewModel ->
                    viewModel.showProgress.value = true
                    SdkUiInitializer.apiLayer?.calculateEmiApi(emiRequest, viewModel)
                }
            }

            refreshEvent.observe(viewLifecycleOwner) {
                emiViewModel?.refresh()
            }

            resetEvent.observe(viewLifecycleOwner) {
                sharedViewModel?.updateState(false)
            }

            tenureEvent.observe(viewLifecycleOwner) {
                emiViewModel?.handleTenureEvent()
            }

            showRevisitMessage.observe(viewLifecycleOwner) {
                ViewUtils.showSnackBar(
                    resources.getString(R.string.payu_tenure_revisit_message),
                    R.drawable.payu_emi,
                    requireActivity()
                )
            }

            // True shows the overlay and blocks scrolling; false undoes exactly what
            // attachLayoutListener set up.
            showOverlay.observe(viewLifecycleOwner) { isOverlayShown ->
                if (isOverlayShown) {
                    attachLayoutListener()
                } else {
                    ViewUtils.removeViewTreeListener(layoutListener, addCardLayout)
                    transparentView?.visibility = GONE
                    addCardScrollView?.setOnTouchListener(null)
                    activityScrollView?.setOnTouchListener(null)
                }
            }

            hideKeyboard.observe(viewLifecycleOwner) { shouldHideKeyboard ->
                if (shouldHideKeyboard) {
                    ViewUtils.hideSoftKeyboard(activity)
                }
            }

            // Only switches visibility; the pay click reads this visibility to decide whether to
            // show the nudge.
            showSaveCardSwitch.observe(viewLifecycleOwner) {
                if(it) {
                    switchSaveCardLayout?.visibility = VISIBLE
                } else {
                    switchSaveCardLayout?.visibility = GONE
                }
            }

            nudgeFromIcon.observe(viewLifecycleOwner) {
                nudgeBackMode = it
            }
        }

        sharedViewModel?.apply {
            // When a change offer is shown, the EMI interest offer is cleared and the EMI summary
            // and processing-fee rows are hidden, so only the general offer's title and
            // description remain visible.
            showChangeOffer.observe(viewLifecycleOwner) {
                if (it) {
                    //Remove EMI Interest offer and show change offer button
                    InternalConfig.emiOfferInfo = null
                    changeOfferLayout?.visibility = VISIBLE
                    offerTitle?.text = InternalConfig.offerInfo?.title
                    offerDescription?.text = InternalConfig.offerInfo?.description
                    emiSummaryLayout?.visibility = GONE
                    processingFeeLayout?.visibility = GONE
                } else {
                    changeOfferLayout?.visibility = GONE
                }
            }
            offerEvent.observe(viewLifecycleOwner) { event ->
                if (event != null) {
                    emiViewModel?.refresh()
                }
            }
            // Three outcomes: a selected offer that is not no-cost goes to onOfferChanged(true); a
            // selected no-cost offer starts a new EMI calculation with its key; a deselection
            // clears offerInfo first and then calls onOfferChanged(false). updateSummary runs
            // after all three.
            offerSelected.observe(viewLifecycleOwner) { isOfferSelected ->
                if (isOfferSelected) {
                    val offerInfo = InternalConfig.offerInfo
                    if (offerInfo == null || !offerInfo.isNoCostEmi) {
                        emiViewModel?.onOfferChanged(isOfferSelected)
                    } else {
                        // A no cost EMI offer needs the EMI to be recalculated with its offer key
                        val offerKeys = ArrayList<String>()
                        InternalConfig.offerInfo?.offerKey?.let { offerKeys.add(it) }
                        // The amount string is parsed leniently, so "1500.50" becomes 1500.5 while
                        // a missing or non-numeric amount becomes 0.0.
                        val amount =
                            SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.toDoubleOrNull() ?: 0.0
                        // The request is built only when the EMI view model exists; without it no
                        // calculation is started.
                        val request = emiViewModel?.let {
                            CalculateEmiRequest(
                                amount = amount,
                                cardNumber = it.getCardNumbers(),
                                offerKeys = offerKeys
                            )
                        }
                        if (request != null) {
                            emiViewModel?.apply {
                                // Replaced with a fresh list holding only the non-null keys of
                                // this request, so keys from earlier offers are not carried over.
                                appliedOfferKeys = ArrayList()
                                request.offerKeys?.forEach { key ->
                                    if (key != null) appliedOfferKeys.add(key)
                                }
                                calculateEmiFlag = false
                                // Setting this value fires the calculateEmiRequest observer above,
                                // which shows progress and calls calculateEmiApi.
                                calculateEmiRequest.value = request
                            }
                        }
                    }
                } else {
                    InternalConfig.offerInfo = null
                    emiViewModel?.onOfferChanged(isOfferSelected)
                }
                emiViewModel?.updateSummary()
            }
        }
    }

    /*
    * Attaches a global layout listener to the addCardLayout, shows the transparent overlay
    * and blocks touches on both scroll views.
    * */
    private fun attachLayoutListener() {
        // Stores the returned listener so the hide branch of the showOverlay observer can remove
        // it.
        layoutListener = ViewUtils.attachViewTreeListener(addCardLayout, transparentView)
        transparentView?.visibility = VISIBLE
        // Listeners that return true consume every touch, so neither scroll view can scroll while
        // the overlay is up.
        addCardScrollView?.setOnTouchListener { _, _ -> true }
        activityScrollView?.setOnTouchListener { _, _ -> true }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The total amount handler is created from the activity before the arguments are checked,
        // so it exists even when no arguments were passed.
        requireActivity().apply {
            totalAmountHandler = TotalAmountHandler(this)
        }
        // Without arguments, paymentOptions keeps its empty list and paymentState stays null.
        val bundle = arguments ?: return
        paymentOptions = bundle.getParcelableArrayList("emiList")
        paymentState = bundle["paymentState"] as? PaymentState
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The shared view model comes from the activity's store, and the fragment cannot build its
        // views without an activity.
        sharedViewModel = activity?.let {
            ViewModelProvider(it).get(CardPaymentViewModel::class.java)
        } ?: throw Exception("Invalid Activity")

        // Both arguments are handed to the factory under the same keys they were read from in
        // onCreate, and both are force-unwrapped here.
        emiViewModel = ViewModelProvider(
            this, ViewModelFactory(
                requireActivity().application, hashMapOf<String, Any>(
                    "emiList" to paymentOptions!!,
                    "paymentState" to paymentState!!
                )
            )
        )[EmiTenuresViewModel::class.java]

        // Each supported state inflates its own layout and binds only the handlers that layout
        // needs; an unmatched state yields no view, so no views are bound, although the observers
        // below are still registered.
        val currentView = when (paymentState) {
            PaymentState.CardTenureEligibility -> {
                val v = inflater.inflate(R.layout.fragment_card_tenure, container, false)
                cardNumHandler = emiViewModel?.let { CardNumberHandler(it) }
                cardNumHandler?.bindViews(v)
                expiryCvvHandler = emiViewModel?.let { ExpiryCvvHandler(it) }
                expiryCvvHandler?.bindViews(v)
                v
            }

            PaymentState.CardnumTenureEligibility -> {
                val v = inflater.inflate(R.layout.fragment_cardnum_tenure, container, false)
                cardNumHandler = emiViewModel?.let { CardNumberHandler(it) }
                // Only this state passes true as the second argument to bindViews.
                cardNumHandler?.bindViews(v, true)
                v
            }

            PaymentState.CardnumMobileTenureEligibility -> {
                val v = inflater.inflate(R.layout.fragment_cardnum_mobile_tenure, container, false)
                cardNumHandler = emiViewModel?.let { CardNumberHandler(it) }
                cardNumHandler?.bindViews(v)
                emiDetailsHandler = emiViewModel?.let { EmiDetailsHandler(it) }
                emiDetailsHandler?.bindViews(v)
                verifyErrorHandler = emiViewModel?.let { CardVerifyErrorHandler(it) }
                verifyErrorHandler?.bindViews(v)
                verifyErrorHandler?.observeVerifyError(viewLifecycleOwner)
                v
            }

            PaymentState.CardMobileTenureEligibility -> {
                val v = inflater.inflate(R.layout.fragment_card_mobile_tenure, container, false)
                cardNumHandler = emiViewModel?.let { CardNumberHandler(it) }
                cardNumHandler?.bindViews(v)

                verifyErrorHandler = emiViewModel?.let { CardVerifyErrorHandler(it) }
                verifyErrorHandler?.bindViews(v)
                verifyErrorHandler?.observeVerifyError(viewLifecycleOwner)

                emiDetailsHandler = emiViewModel?.let { EmiDetailsHandler(it) }
                emiDetailsHandler?.bindViews(v)

                expiryCvvHandler = emiViewModel?.let { ExpiryCvvHandler(it) }
                expiryCvvHandler?.bindViews(v)
                v
            }

            PaymentState.MobilePanTenureEligibility -> {
                val v = inflater.inflate(R.layout.fragment_mobile_pan_tenure, container, false)
                verifyErrorHandler = emiViewModel?.let { CardVerifyErrorHandler(it) }
                verifyErrorHandler?.bindViews(v)
                verifyErrorHandler?.observeVerifyError(viewLifecycleOwner)

                emiDetailsHandler = emiViewModel?.let { EmiDetailsHandler(it) }
                emiDetailsHandler?.bindViews(v)

                // Unlike the other handlers, PanHandler is created even when the EMI view model is
                // null, since the nullable value is passed directly.
                panHandler = PanHandler(emiViewModel)
                panHandler?.bindViews(v)
                v
            }

            else -> {
                null
            }
        }

        // The actions handler is created before its views are bound and before the list is set up
        // below.
        actionsHandler = emiViewModel?.let { ActionsHandler(this, it) }
        if (currentView != null) {
            actionsHandler?.bindViews(currentView)

            // Inside apply, this is the TotalAmountHandler, so it becomes the click and focus
            // listener of the installment container, not the fragment.
            totalAmountHandler?.apply {
                titleText = currentView.findViewById(R.id.tvTotalAmountDisplay)
                focusLayout = currentView.findViewById(R.id.rlEmiTenuresLayout)
                inputContainer = currentView.findViewById(R.id.rlEmiInstallment)
                helperText = currentView.findViewById(R.id.tvEmiInterest)
                selectionText = currentView.findViewById(R.id.tvSelectInstallment)
                labelText = currentView.findViewById(R.id.tvSelectEmiInstallment)
                hintText = currentView.findViewById(R.id.tvNoCostEmi)
                errorText = currentView.findViewById(R.id.tvEmiCashBackText)
                inputContainer?.setOnClickListener(this)
                viewModel = emiViewModel
                inputContainer?.onFocusChangeListener = this
            }

            siSummaryTitleLayout = currentView.findViewById(R.id.tv_si_summary_title_layout)
            siSummaryTitle = currentView.findViewById(R.id.tv_si_summary_title)
            emiIcon = currentView.findViewById(R.id.ivEmiIcon)
            footerEmiName = currentView.findViewById(R.id.tvFooterEmiName)
            emiSummaryLayout = currentView.findViewById(R.id.emiSummary)
            processingFeeLayout = currentView.findViewById(R.id.emiSummaryProcessingFee)
            changeOfferLayout = currentView.findViewById(R.id.changeOfferOption)
            changeOfferButton = currentView.findViewById(R.id.changeOfferButton)
            // Both summary rows contain a view with the same id, so each title is searched inside
            // its own row to get two distinct views.
            emiSummaryTitle = emiSummaryLayout?.findViewById(R.id.tv_emi_summary_title)
            processingFeeTitle = processingFeeLayout?.findViewById(R.id.tv_emi_summary_title)
            offerDescription = currentView.findViewById(R.id.tvOfferDetails)
            offerTitle = currentView.findViewById(R.id.tvOfferTitle)
            payButton = currentView.findViewById(R.id.btnPay)
            transparentView = currentView.findViewById(R.id.transparentView)
            addCardScrollView = currentView.findViewById(R.id.scrollViewAddCard)
            // Looked up in the activity so the overlay can also block scrolling of the activity's
            // outer scroll view.
            activityScrollView = activity?.findViewById(R.id.scrollViewActivity)
            addCardLayout = currentView.findViewById(R.id.llAddCard)
            saveCardCheckBox = currentView.findViewById(R.id.switchSaveCard)

            payButton?.setOnClickListener(this)
            changeOfferButton?.setOnClickListener(this)
            transparentView?.setOnClickListener(this)

            savedCardNudgeIcon = currentView.findViewById(R.id.ivSavedCardNudge)
            switchSaveCardLayout = currentView.findViewById(R.id.rlSwitchSaveCard)
            savedCardNudgeIcon?.setOnClickListener(this)

            saveCardCheckBox?.setOnCheckedChangeListener(this)
        }
        // LiveData only delivers to these observers once the view lifecycle is started, which
        // happens after onCreateView returns and the fields above are set.
        observeViewModelData()
        // Handlers that were not created for the current state are null here, so their observers
        // are skipped.
        expiryCvvHandler?.observeViewModel(requireActivity(), viewLifecycleOwner)
        emiViewModel?.also {
            // The card number and total amount handlers register only when the EMI view model
            // exists.
            cardNumHandler?.observeViewModel(requireContext(), viewLifecycleOwner)
            totalAmountHandler?.observeViewModel(it, requireContext(), viewLifecycleOwner)
        }
        emiDetailsHandler?.observeViewModel(viewLifecycleOwner)
        panHandler?.observeViewModel(requireContext(), viewLifecycleOwner)
        // The offer observer gets the list object held at this moment; a later emiOptionList
        // emission replaces the fragment's field with a new list.
        if (sharedViewModel != null && paymentOptions != null && actionsHandler != null) {
            actionsHandler?.observeOffer(sharedViewModel!!, paymentOptions!!, viewLifecycleOwner)
        }
        return currentView
    }

    /**
     * Called for every sheet this fragment shows; an empty or null option list returns before the
     * close icon or the list is wired.
     */
    private fun setupTenuresList(view: View) {
        if (paymentOptions.isNullOrEmpty()) return
        val emiRecyclerView = view.findViewById<RecyclerView>(R.id.rvEmiTenures)
        val ivClose = view.findViewById<ImageView>(R.id.ivCloseIcon)
        ivClose?.setOnClickListener {
            bottomSheet?.dismiss()
        }
        emiRecyclerView?.layoutManager = LinearLayoutManager(context)
        // The adapter is created once and reused across sheets, with later calls only handing it
        // the current option list.
        if (tenuresAdapter == null)
            tenuresAdapter = EmiTenuresAdapter(
                context, paymentOptions!!, emiViewModel
            )
        else tenuresAdapter?.setList(paymentOptions!!)
        emiRecyclerView?.adapter = tenuresAdapter
    }

    /**
     * Each sheet inflation runs both setups; views that a sheet layout lacks are not found and the
     * null-safe calls skip them.
     */
    override fun getInflatedView(
        view: View,
        roundedCornerBottomSheet: RoundedCornerBottomSheet
    ) {
        setupTenuresList(view)
        setupSaveCardNudge(view)
    }

    /**
     * nudgeBackMode is read once when the sheet inflates, so the buttons keep that mode until the
     * sheet is inflated again.
     */
    private fun setupSaveCardNudge(view: View) {
        saveCardNudgePayButton = view.findViewById(R.id.btnSaveCardNudgePayNow)
        continueWithoutSavingText = view.findViewById(R.id.tvContinueWithoutSaving)
        // Back mode comes from tapping the nudge icon and only closes the nudge; the other mode
        // comes from the pay button and offers saving and paying, or paying without saving.
        nudgeBackMode.let {
            if(it) {
                saveCardNudgePayButton?.text = resources.getString(R.string.payu_back)
                continueWithoutSavingText?.visibility = GONE

                saveCardNudgePayButton?.setOnClickListener {
                    emiViewModel?.dismissNudge()
                }
            }
            else {
                saveCardNudgePayButton?.text = resources.getString(R.string.payu_save_card_and_pay)
                saveCardNudgePayButton?.setOnClickListener {
                    emiViewModel?.apply {
                        // Reads the field again at click time rather than the value captured when
                        // the buttons were set up.
                        if(!nudgeBackMode) { selectedEmiOption.value?.shouldSaveCard = true }
                        // Dismissal goes through the view model's dismissBottomSheet, whose
                        // observer dismisses the current sheet before makePayment runs.
                        dismissBottomSheet.value = true
                    }
                    emiViewModel?.makePayment()
                }

                // Closes the nudge and pays, leaving shouldSaveCard as the pay click wrote it from
                // the unchecked box.
                continueWithoutSavingText?.setOnClickListener {
                    emiViewModel?.dismissNudge()
                    emiViewModel?.makePayment()
                }
            }
        }
    }

    /**
     * Closes whichever sheet was shown last.
     */
    override fun handleBottomSheetClose() {
        bottomSheet?.dismiss()
    }

    /**
     * Offer callback from ActionsHandler; it starts the same offer change as the change-offer
     * button, but without the click guard.
     */
    override fun onChangeOffer() {
        sharedViewModel?.changeOffer()
    }

    /**
     * Only the save-card switch is handled; other compound buttons fall through the when without
     * effect.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        when (buttonView?.id) {
            R.id.switchSaveCard -> {
                if (!isChecked) {
                    // A snackbar confirms the new state in both directions, and the choice is then
                    // written to the selected option; nothing is written while no option is
                    // selected.
                    ViewUtils.showSnackBar(
                        resources.getString(R.string.payu_this_card_will_not_be_saved),
                        R.drawable.payu_cards_placeholder,
                        activity
                    )
                } else {
                    ViewUtils.showSnackBar(
                        resources.getString(R.string.payu_this_card_will_be_saved),
                        R.drawable.payu_cards_placeholder,
                        activity
                    )
                }
                emiViewModel?.selectedEmiOption?.value?.shouldSaveCard = isChecked
            }
        }
    }
}
