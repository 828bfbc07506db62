/*
 * Shows a card-entry form, keeps its widgets in step with two view models and starts the payment
 * once the details are ready. Text edits go from InputFormatWatcher instances to onInputChanged,
 * and focus and click events go to their handlers, which mostly forward the change to a
 * fragment-scoped CardViewModel. That view model answers through LiveData, which observeViewModel
 * binds to small lambda properties that update strokes, errors, offer labels, tooltips, bottom
 * sheets and the pay button. An activity-scoped CardPaymentViewModel is shared for amounts, offer
 * selection and payment events. The initiatedFrom argument picks the mode, such as "GlobalVault",
 * where the typed digits are joined with the saved card's text.
 */
package com.payu.ui.view.fragments

import android.os.Bundle
import android.text.InputFilter
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.listeners.OnValidateOfferListener
import com.payu.base.models.CardBinInfo
import com.payu.base.models.CardScheme
import com.payu.base.models.CardType
import com.payu.base.models.DiscountDetailsofOffers
import com.payu.base.models.ImageDetails
import com.payu.base.models.ImageParam
import com.payu.base.models.InternalConfig
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentType
import com.payu.base.models.SavedCardOption
import com.payu.base.models.ValidateOfferInfo
import com.payu.cardscanner.PayU
import com.payu.cardscanner.callbacks.PayUCardListener
import com.payu.cardscanner.model.PUCardRecognizer
import com.payu.cardscanner.model.PUError
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.adapters.EmiTenuresAdapter
import com.payu.ui.model.managers.NetworkManager
import com.payu.ui.model.models.ToolTipModel
import com.payu.ui.model.utils.ImageViewUtils
import com.payu.ui.model.utils.MultipleClickHandler
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.model.widgets.MonitoringEditText
import com.payu.ui.model.widgets.RoundedCornerBottomSheet
import com.payu.ui.view.InputFormatWatcher
import com.payu.ui.viewmodel.CardPaymentViewModel
import com.payu.ui.viewmodel.CardViewModel
import com.payu.ui.viewmodel.Event
import com.payu.ui.viewmodel.ViewModelFactory
import java.util.ArrayList
import java.util.HashMap

/**
 * Implements all the listener interfaces itself, so views, watchers, bottom sheets and offer
 * validation all call back into this one instance. View references are nullable because they are
 * filled only in onCreateView.
 */
internal class AddCardFragment : Fragment(), InputChangeListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener, View.OnFocusChangeListener, RoundedCornerBottomSheet.OnBottomSheetListener, MonitoringEditText.OnMonitorListener,
    OnValidateOfferListener {
    /**
     * The sheet most recently shown by showBottomSheet. dismissBottomSheet acts on this reference,
     * so showing a new sheet replaces the handle to the old one.
     */
    private var bottomSheet: RoundedCornerBottomSheet? = null
    /**
     * Created in setupTextWatchers for whichever card-number field the mode uses. The expiry, CVV,
     * name, mobile and second card-number watchers below are created there too.
     */
    private var cardInputWatcher: InputFormatWatcher? = null
    private var nameOnCardInput: EditText? = null
    private var expiryWatcher: InputFormatWatcher? = null
    private var cvvWatcher: InputFormatWatcher? = null
    private var nameOnCardWatcher: InputFormatWatcher? = null
    private var bajajCardNumberWatcher: InputFormatWatcher? = null
    private var mobileNumberWatcher: InputFormatWatcher? = null
    /**
     * Read from the fragment arguments in onCreate. When it is a SavedCardOption, its cardNumber
     * fills last4DigitsText. It is also the source of the issuer image requested in onCreateView.
     */
    private var paymentOption: PaymentOption? = null
    /**
     * The regular card-number field. In the "GlobalVault" mode, gvCardInput takes its place and
     * toggleGlobalVaultCard hides this one.
     */
    private var cardNumberInput: MonitoringEditText? = null
    /**
     * Holds what the user types in the "GlobalVault" mode. onInputChanged appends last4DigitsText
     * to it before passing it to the view model.
     */
    private var gvCardInput: MonitoringEditText? = null
    private var bajajCardNumberInput: EditText? = null
    private var expiryInput: EditText? = null
    private var cvvInput: EditText? = null
    private var saveCardCheckBox: CheckBox? = null
    private var emiSwitch: SwitchCompat? = null
    private var cvvTooltipIcon: ImageView? = null
    private var nameOnCardContainer: RelativeLayout? = null
    private var cardNumberLayout: RelativeLayout? = null
    private var cardNumberGvLayout: RelativeLayout? = null
    /**
     * Shows the saved card's number text next to gvCardInput. It is made visible only when
     * initiatedFrom is "GlobalVault".
     */
    private var last4DigitsText: TextView? = null
    private var switchSaveCardLayout: RelativeLayout? = null
    private var cvvLayout: RelativeLayout? = null
    private var expiryLayout: RelativeLayout? = null
    private var switchEmiLayout: RelativeLayout? = null
    private var expiryTooltipIcon: ImageView? = null
    private var issuerImage: ImageView? = null
    private var issuerImageGv: ImageView? = null
    private var offerText: TextView? = null
    private var expiryErrorText: TextView? = null
    private var cvvErrorText: TextView? = null
    private var payButton: Button? = null
    private var viewModel: CardViewModel? = null
    private var addNewCardTitle: TextView? = null
    /**
     * Overlay shown while a tooltip is open. Tapping it hides the overlay and dismisses the
     * tooltip through the view model.
     */
    private var transparentView: View? = null
    private var addCardLayout: LinearLayout? = null
    /**
     * Returned by ViewUtils.attachViewTreeListener when the overlay is shown. It is kept so that
     * toggleTransparentOverlay and onDestroy can remove it from addCardLayout again.
     */
    private var globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    private var emiInstallmentLayout: RelativeLayout? = null
    private var emiTenuresLayout: RelativeLayout? = null
    /**
     * Latest EMI tenure list pushed by the emiTenures observer. It is read when a bottom sheet is
     * inflated, to fill that sheet's recycler view.
     */
    private var emiTenures: ArrayList<PaymentOption>? = null
    /**
     * Created on the first tenure sheet and reused for later ones, with setList swapping in the
     * current tenures.
     */
    private var emiTenuresAdapter: EmiTenuresAdapter? = null
    private var siSummaryTitle: TextView? = null
    private var siSummaryLayout: RelativeLayout? = null
    private var cardNumberLabel: TextView? = null
    private var addCardScrollView: NestedScrollView? = null
    /**
     * Looked up in the hosting activity's layout, not this fragment's, so it is null when the
     * activity has no such view. While the overlay is up, it is blocked from scrolling together
     * with addCardScrollView.
     */
    private var activityScrollView: NestedScrollView? = null
    private var changeOfferButton: TextView? = null
    private var changeOfferOption: RelativeLayout? = null
    private var offerTitle: TextView? = null
    private var offerDetails: TextView? = null
    private var totalAmountText: TextView? = null
    private var amountText: TextView? = null
    /**
     * Last total from the view model's totalAmount. updateOfferDiscount passes it back to the
     * shared view model.
     */
    private var totalAmount: Double? = null
    /**
     * Last discount from the view model's discountAmount. It starts at 0.0, so amount updates have
     * a value before the first emission.
     */
    private var discountAmount: Double? = 0.0
    private var cameraImage: ImageView? = null
    private var emiSelectText: TextView? = null
    /**
     * Scoped to the activity, so its offer, amount and payment-event state is shared with whatever
     * else the activity hosts.
     */
    private var sharedViewModel: CardPaymentViewModel? = null
    /**
     * Mode string from the "initiated_from" argument; it stays "Cards" when the argument is
     * absent. It also forms the screen name passed to trackScreen.
     */
    private var initiatedFrom: String = "Cards"
    private var savedCardNudgeIcon: ImageView? = null
    /**
     * Mirrors the view model's isSaveCardNudge. It decides whether the nudge sheet offers only a
     * back button or the save and continue choices.
     */
    private var isSaveCardNudge: Boolean = false
    private var saveCardNudgePayButton: Button? = null
    private var continueWithoutSavingText: TextView? = null
    /**
     * Guards the fade-out, so a second hide request during a running fade does not start another.
     * NameOnCardAnimationListener resets it.
     */
    private var isFadingOut = false
    private var mobileNumberInput: EditText? = null
    private var nameOnCardLayout: LinearLayout? = null
    private var emiInterestText: TextView? = null
    private var consentText: TextView? = null
    /**
     * Mirrors the view model's cardNumberEnabled. While this is false, submitCard marks a selected
     * offer invalid instead of validating it.
     */
    private var isCardNumberEnabled: Boolean = false

    /**
     * The group sizes and the delimiter are handed to InputFormatWatcher in setupTextWatchers.
     * ANIMATION_DURATION is in milliseconds, as AlphaAnimation expects.
     */
    companion object {
        private const val TAG: String = "AddCardFragment"
        const val CARD_NUMBER_GROUP_SIZE = 5
        const val NORMAL_EXPIRY_GROUP_SIZE = 3
        const val DELIMITER = '/'
        const val ANIMATION_DURATION = 500L
    }

    /**
     * Reads the arguments before the view exists, so initiatedFrom and paymentOption are ready
     * when onCreateView chooses the mode.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.arguments?.apply {
            // Checked with get first so that an absent key keeps the "Cards" default. toString
            // turns the platform String into a non-null Kotlin String.
            if (this.get("initiated_from") != null) {
                initiatedFrom = this.getString("initiated_from").toString()
            }
            // Stays null when the key is missing; then no issuer image is requested and
            // last4DigitsText stays empty.
            paymentOption = this.getParcelable("paymentOption")
        }
    }

    /**
     * Binds views, wires listeners, creates both view models, chooses the mode and then attaches
     * observers. setupTextWatchers and observeViewModel both use viewModel, so the view model must
     * be created before either of them runs.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.add_card_layout, container, false)

        consentText = view.findViewById(R.id.tv_consent_text)

        // Instantiate all the edit text and buttons from xml
        cardNumberInput = view.findViewById(R.id.et_add_card)
        bajajCardNumberInput = view.findViewById(R.id.et_bajaj_card_no)
        cardNumberLayout = view.findViewById(R.id.rlCardNumber)
        cvvLayout = view.findViewById(R.id.rlCvv)
        expiryInput = view.findViewById(R.id.etExpiry)
        nameOnCardInput = view.findViewById(R.id.etNameOnCard)
        expiryLayout = view.findViewById(R.id.rlExpiry)
        saveCardCheckBox = view.findViewById(R.id.switchSaveCard)
        emiSwitch = view.findViewById(R.id.switchEmiLayout)
        cvvInput = view.findViewById(R.id.etCvv)
        cvvTooltipIcon = view.findViewById(R.id.ivToolTipCvv)
        issuerImage = view.findViewById(R.id.iv_issuer_image)
        cameraImage = view.findViewById(R.id.iv_camera_image)
        cameraImage?.setOnClickListener(this)
        expiryTooltipIcon = view.findViewById(R.id.ivToolTipExpiry)
        expiryErrorText = view.findViewById(R.id.tvErrorExpiry)
        cvvErrorText = view.findViewById(R.id.tvErrorCvv)
        offerText = view.findViewById(R.id.tvOfferText)
        addNewCardTitle = view.findViewById(R.id.tvAddNewCard)
        payButton = view.findViewById(R.id.btnPay)
        transparentView = view.findViewById(R.id.transparentView)
        addCardLayout = view.findViewById(R.id.llAddCard)
        addCardScrollView = view.findViewById(R.id.scrollViewAddCard)
        activityScrollView = activity?.findViewById(R.id.scrollViewActivity)
        emiInstallmentLayout = view.findViewById(R.id.rlEmiInstallment)
        emiTenuresLayout = view.findViewById(R.id.rlEmiTenuresLayout)
        cardNumberLabel = view.findViewById(R.id.tvCardNumberLabel)
        val mobileNumberLabel: TextView? = view.findViewById(R.id.tvMobileNumberLabel)
        val mobileLayout: RelativeLayout? = view.findViewById(R.id.rlMobileNumber)
        val cvvExpiryLayout: LinearLayout? = view.findViewById(R.id.llCvvExpiry)
        val mobileErrorText: TextView? = view.findViewById(R.id.tvMobileNumberError)
        mobileNumberInput = view.findViewById(R.id.etMobileNumber)
        // Prefills the mobile field from the payment parameters. If any link in the chain is null,
        // the field is given null, which a TextView shows as empty.
        mobileNumberInput?.setText(SdkUiInitializer.apiLayer?.payUPaymentParams?.phone)
        nameOnCardLayout = view.findViewById(R.id.llNameOnCard)
        val mobileProgress: ProgressBar? = view.findViewById(R.id.pbMobileNumber)
        val emiIcon: ImageView? = view.findViewById(R.id.ivEmiIcon)
        val emiNeedToKnow: TextView? = view.findViewById(R.id.tvFooterEmiName)
        siSummaryTitle = view.findViewById(R.id.tv_si_summary_title)
        siSummaryLayout = view.findViewById(R.id.siSummary)
        offerTitle = view.findViewById(R.id.tvOfferTitle)
        offerDetails = view.findViewById(R.id.tvOfferDetails)
        changeOfferButton = view.findViewById(R.id.changeOfferButton)
        changeOfferOption = view.findViewById(R.id.changeOfferOption)
        totalAmountText = view.findViewById(R.id.tvTotalAmountDisplay)
        switchSaveCardLayout = view.findViewById(R.id.rlSwitchSaveCard)
        emiSelectText = view.findViewById(R.id.tvSelectInstallment)
        emiInterestText = view.findViewById(R.id.tvEmiInterest)


        // All these views share the one onClick, which dispatches on the view id.
        changeOfferButton?.setOnClickListener(this)
        transparentView?.setOnClickListener(this)
        payButton?.setOnClickListener(this)
        expiryTooltipIcon?.setOnClickListener(this)
        cvvTooltipIcon?.setOnClickListener(this)

        // onFocusChange is set on all these fields, but only the regular card number, expiry, CVV
        // and name fields have a branch there. Focus changes on the others are ignored.
        cardNumberInput?.onFocusChangeListener = this
        mobileNumberInput?.onFocusChangeListener = this
        bajajCardNumberInput?.onFocusChangeListener = this
        // The monitor listener delivers paste events to onTextPaste.
        cardNumberInput?.setOnMonitorListener(this)
        expiryInput?.onFocusChangeListener = this
        cvvInput?.onFocusChangeListener = this
        nameOnCardInput?.onFocusChangeListener = this
        saveCardCheckBox?.setOnCheckedChangeListener(this)
        emiSwitch?.setOnCheckedChangeListener(this)
        emiInstallmentLayout?.setOnClickListener(this)
        nameOnCardContainer = view.findViewById(R.id.rlNameOnCard)
        ViewUtils.updateBackgroundColor(
            requireContext(),
            payButton,
            SdkUiInitializer.apiLayer?.config?.primaryColor,
            R.color.one_payu_colorPrimary
        )
        ViewUtils.updateButtonTextColor(payButton, SdkUiInitializer.apiLayer?.config?.baseTextColor)

        gvCardInput = view.findViewById(R.id.etAddCardGv)
        last4DigitsText = view.findViewById(R.id.last4digitCards)
        // Safe cast: any other option type leaves the text null.
        last4DigitsText?.text = (paymentOption as? SavedCardOption)?.cardNumber
        cardNumberGvLayout = view.findViewById(R.id.rlCardNumbergv)
        issuerImageGv = view.findViewById(R.id.iv_issuer_image_gv)
        gvCardInput?.onFocusChangeListener = this
        gvCardInput?.setOnMonitorListener(this)
        switchEmiLayout = view.findViewById(R.id.rlSwitchEmi)
        savedCardNudgeIcon = view.findViewById(R.id.ivSavedCardNudge)
        savedCardNudgeIcon?.setOnClickListener(this)

        // The scanner library is detected at run time by class name, and the camera icon is hidden
        // when the library is absent. onClick repeats the check before opening the scanner.
        if (!Utils.isSdkAvailable("com.payu.cardscanner.PayU")) {
            cameraImage?.visibility = View.GONE
        }
        // Requests the issuer image for the passed option. The answer arrives in
        // ImageLoadListener, which puts it into issuerImageGv.
        paymentOption?.let { ImageParam(it, true, R.drawable.payu_cards_placeholder) }?.let {
            SdkUiInitializer.apiLayer?.getImageForPaymentOption(it, ImageLoadListener(this))
        }

        ViewUtils.updateBackgroundColor(
            requireContext(),
            payButton,
            SdkUiInitializer.apiLayer?.config?.primaryColor,
            R.color.one_payu_colorPrimary
        )
        ViewUtils.updateButtonTextColor(payButton, SdkUiInitializer.apiLayer?.config?.baseTextColor)

        if(initiatedFrom == "GlobalVault"){
            last4DigitsText?.visibility = View.VISIBLE
        }

        // Scoped to the activity so it is shared with the rest of the screen. A fragment with no
        // activity fails here with an exception.
        sharedViewModel = activity?.run {
            ViewModelProvider(this).get(CardPaymentViewModel::class.java)
        } ?: throw Exception("Invalid Activity")

        val map = HashMap<String, Any>()
        focusField(cardNumberInput)
        focusField(gvCardInput)

        val factory =
            ViewModelFactory(requireActivity().application, map)

        // Scoped to this fragment through the custom factory, so each fragment instance gets its
        // own card state.
        viewModel = ViewModelProvider(this, factory).get(CardViewModel::class.java)
        viewModel?.initiatedFor = initiatedFrom
        // Mode selection. The first literal turns on the name-on-card block and loads the custom
        // note for its own payment type. "GlobalVault" shows the vault card field, and any other
        // mode hides it. All three branches set customNote, which showSiSummary then displays.
        if (initiatedFrom.isNotEmpty()   && viewModel?.initiatedFor.equals("Sodexo")) {
            viewModel?.showNameOnCard?.value = true
            viewModel?.customNote?.value = Utils.getCustomeNoteDetails(
                PaymentType.SODEXO,
                SdkUiInitializer.apiLayer?.config?.customNoteDetails
            )
        }else if (viewModel?.initiatedFor?.isNotEmpty() == true && viewModel?.initiatedFor.equals("GlobalVault")  ) {
            viewModel?.showGlobalVaultCard?.value = true
            viewModel?.customNote?.value = Utils.getCustomeNoteDetails(
                PaymentType.CARD,
                SdkUiInitializer.apiLayer?.config?.customNoteDetails
            )
        }else {
            viewModel?.showGlobalVaultCard?.value = false
            viewModel?.customNote?.value = Utils.getCustomeNoteDetails(
                PaymentType.CARD,
                SdkUiInitializer.apiLayer?.config?.customNoteDetails
            )

        }
        // cardOption starts unsaved and is overwritten from the checkbox when Pay is pressed. The
        // other option starts saved and follows onCheckedChanged.
        viewModel?.cardOption?.shouldSaveCard = false
        viewModel?.sodexoCardOption?.shouldSaveCard = true
        // The EMI flow reports its screen with "L4" and every other mode with "L3", e.g. "L3
        // Cards" by default.
        if(initiatedFrom == PaymentType.EMI.name){
           sharedViewModel?.trackScreen("L4 ${initiatedFrom}")
        }else{
            sharedViewModel?.trackScreen("L3 ${initiatedFrom}")
        }

        // Only the active card-number field gets a formatting watcher, so onInputChanged sees card
        // input from either et_add_card or etAddCardGv, never both.
        if(initiatedFrom == "GlobalVault"){
            setupTextWatchers(gvCardInput!!)
        }
        else{
            setupTextWatchers(cardNumberInput!!)
        }
        // Observers attach after the mode values above are set. LiveData delivers each current
        // value to them once the view lifecycle is started.
        observeViewModel()
        return view
    }

    /**
     * Removes the layout listener in case the fragment goes away while the overlay is still shown.
     */
    override fun onDestroy() {
        super.onDestroy()
        ViewUtils.removeViewTreeListener(globalLayoutListener, addCardLayout)
    }

    /**
     * Hides the keyboard whenever the fragment leaves the foreground.
     */
    override fun onPause() {
        super.onPause()
        ViewUtils.hideSoftKeyboard(activity)
    }

    /**
     * Clicks are dropped whenever MultipleClickHandler.isSafeOnClickListener returns false.
     * Otherwise each branch forwards to a view model, opens a sheet or starts the scanner.
     */
    override fun onClick(view: View?) {
        if (MultipleClickHandler.isSafeOnClickListener()) {
            Log.d(TAG, "onClick called")
            when (view?.id) {
                R.id.btnPay -> {
                    ViewUtils.hideSoftKeyboard(requireActivity())
                    // The save choice for the plain card option is taken from the checkbox at the
                    // moment Pay is pressed, before the nudge-or-submit decision below.
                    viewModel?.cardOption?.shouldSaveCard = saveCardCheckBox!!.isChecked
                    // When the save row and the checkbox are visible but unchecked, Pay opens the
                    // save-card nudge instead of paying, and the nudge's buttons later call
                    // submitCard. In every other case, payment goes through submitCard directly.
                    if (switchSaveCardLayout?.visibility == View.VISIBLE && saveCardCheckBox?.visibility == View.VISIBLE && saveCardCheckBox?.isChecked == false){
                        viewModel?.showSaveCardNudge()
                    }else {
                        submitCard()
                    }
                }

                R.id.ivToolTipExpiry -> {
                    viewModel?.showExpiryToolTip()
                }

                R.id.ivToolTipCvv -> {
                    viewModel?.showCvvToolTip()
                }

                // Tapping the overlay closes it and tells the view model to dismiss the open
                // tooltip. toggleTransparentOverlay and hideToolTip carry out both.
                R.id.transparentView -> {
                    viewModel?.showTransparentView?.value = false
                    viewModel?.dismissToolTip?.value = true
                }

                R.id.changeOfferButton -> {
                    sharedViewModel?.changeOffer()
                }

                R.id.iv_camera_image -> {
                    if (Utils.isSdkAvailable("com.payu.cardscanner.PayU")) {
                        // On a successful scan, the number goes into the regular card field, which
                        // fires its watcher as if the number had been typed.
                        PayU.openScanner(requireContext(), object : PayUCardListener {
                            override fun onSuccess(cardRecognizer: PUCardRecognizer) {
                                Log.d(TAG, "Card scan success")
                                cardNumberInput?.setText(cardRecognizer.number?.text.toString())
                                // The expiry is the month text followed by the year text, e.g.
                                // "08" and "27" give "0827". It is filled in only when
                                // Utils.isValidExpiry accepts it; then focus moves to CVV and the
                                // keyboard is shown.
                                val expiry =
                                    cardRecognizer.expiryMonth?.text + cardRecognizer.expiryYear?.text
                                if (Utils.isValidExpiry(expiry)) {
                                    expiryInput?.setText(expiry)
                                    cvvInput?.requestFocus()
                                    cvvInput?.let { ViewUtils.showSoftKeyboard(it) }
                                }
                            }

                            // A scan failure is shown as a long toast, but only while the fragment
                            // is attached to an activity.
                            override fun onFailure(error: PUError) {
                                activity?.let {
                                    Toast.makeText(
                                        it, error.errorDescription.toString(), Toast.LENGTH_LONG
                                    ).show()
                                }
                            }
                        })
                    }
                }
                // Sets isSaveCardNudge before the sheet layout, so by the time the sheet inflates,
                // bindSaveCardNudgeButtons shows only a back button.
                R.id.ivSavedCardNudge -> {
                    viewModel?.hideKeyboard?.value = true
                    viewModel?.isSaveCardNudge?.value = true
                    viewModel?.bottomSheetLayout?.value = R.layout.save_card_nudge_bottomsheet
                }

                R.id.rlEmiInstallment -> {
                    // In touch mode a view can take focus only if it is focusable in touch mode.
                    // So the layout is made focusable just for this request and then reset, which
                    // pulls focus out of the text fields.
                    emiInstallmentLayout?.isFocusableInTouchMode = true
                    emiInstallmentLayout?.requestFocus()
                    emiInstallmentLayout?.isFocusableInTouchMode = false
                    // The sheet is requested before the tenures are loaded. The recycler view is
                    // filled from whatever emiTenures holds when the sheet is inflated.
                    viewModel?.bottomSheetLayout?.value = R.layout.layout_emi_tenure
                    viewModel?.loadEmiTenures()
                }
            }
        }
    }

    /**
     * Handles the save-card checkbox and the EMI switch, told apart by view id.
     */
    override fun onCheckedChanged(switch: CompoundButton?, isChecked: Boolean) {

        when (switch?.id) {
            R.id.switchSaveCard -> {
                // Unchecking changes the title and shows a snackbar saying the card will not be
                // saved; checking reverses both.
                if (!isChecked) {
                    addNewCardTitle?.text = this.resources.getString(R.string.payu_enter_card_details)
                    ViewUtils.showSnackBar(this.resources.getString(R.string.payu_this_card_will_not_be_saved), R.drawable.payu_cards_placeholder, activity)
                } else {
                    addNewCardTitle?.text = this.resources.getString(R.string.payu_add_new_card)
                    ViewUtils.showSnackBar(this.resources.getString(R.string.payu_this_card_will_be_saved), R.drawable.payu_cards_placeholder, activity)
                }
                //true by default, set in onCreateView
                viewModel?.sodexoCardOption?.shouldSaveCard = isChecked
                // emiOption is updated only when the view model has one.
                viewModel?.emiOption?.apply {
                    shouldSaveCard = isChecked
                }
            }

            // The EMI switch shows or hides the tenure block and records its state in the view
            // model.
            R.id.switchEmiLayout -> {
                viewModel?.let {
                    it.showEmiTenures.value = isChecked
                    it.isEmiSwitchChecked = isChecked
                }
            }
        }
    }

    /**
     * Focus changes are reported to the view model, which answers with stroke colours through
     * observers such as toggleCardStroke.
     */
    override fun onFocusChange(view: View?, hasFocus: Boolean) {
        when (view?.id) {
            R.id.et_add_card -> {
                // Gaining or losing focus on the card field while offline registers the network
                // receiver and warns the user. The view model is told about the focus change
                // either way.
                if (!ViewUtils.isInternetAvailable(requireContext())) {
                    NetworkManager.registerReceiver(requireContext().applicationContext)
                    ViewUtils.showSnackBar(this.resources.getString(R.string.payu_no_internet_connection), R.drawable.payu_no_internet, activity)
                }
                viewModel?.onCardNumberFocusChanged(hasFocus)
            }

            R.id.etExpiry -> {
                viewModel?.onExpiryFocusChanged(hasFocus)
            }

            R.id.etCvv -> {
                viewModel?.onCvvFocusChanged(hasFocus)
            }

            R.id.etNameOnCard -> {
                // Name focus is written straight into the LiveData, which drives
                // toggleNameContainer.
                viewModel?.nameOnCardFocused?.value = hasFocus
            }
        }
    }

    /**
     * Routes watcher output to the view model by field id. The name is validated here, and then
     * the whole form is rechecked with validateCardDetails.
     */
    override fun onInputChanged(input: String, resId: Int) {
        if (resId == R.id.et_add_card) {
            viewModel?.onCardNumberChanged(input)
        } else if (resId == R.id.etExpiry) {
            viewModel?.onExpiryChanged(input)
        } else if (resId == R.id.etCvv) {
            viewModel?.onCvvChanged(input)
        } else if (resId == R.id.etNameOnCard) {
            viewModel?.let {
                it.isNameOnCardValid = Utils.isValidNameOnCard(input)
                it.validateCardDetails()
            }
        } else if (resId == R.id.etMobileNumber) {
            viewModel?.onMobileNumberChanged(input)
        } else if (resId == R.id.etAddCardGv) {
            // In the "GlobalVault" mode, the typed part is joined with the saved card text before
            // it reaches the view model, e.g. "411111111111" plus "1111" gives "4111111111111111".
            viewModel?.onCardNumberChanged(input + last4DigitsText?.text)
        }
    }

    /**
     * After a paste, the cursor moves to the end of the regular card field. The vault field also
     * reports pastes here, but its cursor is not moved.
     */
    override fun onTextPaste() {
        val et = cardNumberInput ?: return
        et.setSelection(et.text!!.length)
    }

    /**
     * Handles the result of the validateOfferDetails call started in submitCard. A null result or
     * a valid offer goes straight to makePayment. When isValid is false, the offer is marked
     * invalid and the amounts are recomputed with isDiscountApplied false. When isValid is null,
     * nothing further happens.
     */
    override fun onValidateOfferResponse(validateOfferInfo: ValidateOfferInfo?) {
        if (validateOfferInfo != null && validateOfferInfo.isValid != true) {
            validateOfferInfo.isValid?.let { valid ->
                sharedViewModel?.setOfferValid(valid)
                sharedViewModel?.let {
                    val isDiscountApplied = if (valid){
                        validateOfferInfo.validateofferDetails?.get(0)?.offerType != "CASHBACK"
                    }else{
                        false
                    }
                    it.updateAmounts(isDiscountApplied = isDiscountApplied)
                }
            }
        } else {
            viewModel?.makePayment()
        }
    }

    /**
     * Closing a sheet needs no extra step in this fragment.
     */
    override fun handleBottomSheetClose() {

    }

    /**
     * Runs for every inflated sheet; on layouts without these views, the lookups return null and
     * the null-safe calls do nothing. With isSaveCardNudge set, the main button only closes the
     * sheet. Without it, the main button saves and pays, and the second text pays without saving.
     */
    private fun bindSaveCardNudgeButtons(view: View){
        saveCardNudgePayButton = view.findViewById(R.id.btnSaveCardNudgePayNow)
        continueWithoutSavingText = view.findViewById(R.id.tvContinueWithoutSaving)
        if (isSaveCardNudge){
            saveCardNudgePayButton?.text = resources.getString(R.string.payu_back)
            continueWithoutSavingText?.visibility = View.GONE
            saveCardNudgePayButton?.setOnClickListener{ onNudgeBackClicked(this, it) }
        }
        else{
            saveCardNudgePayButton?.text = getResources().getString(R.string.payu_save_card_and_pay)
            saveCardNudgePayButton?.setOnClickListener{ onSaveCardClicked(this, it) }
            continueWithoutSavingText?.setOnClickListener { onContinueWithoutSaving(this, it) }
        }
    }

    /**
     * Binds every LiveData to viewLifecycleOwner, so the observers are removed when the view is
     * destroyed and added again for a new view. The handlers are private lambda properties, most
     * of them taking the fragment as their first argument.
     */
    private fun observeViewModel() {
        viewModel?.let { model ->
            model.cardScheme.observe(viewLifecycleOwner){ loadCardScheme(this,it) }
            model.discountAmount.observe(viewLifecycleOwner){ setDiscountAmount(this,it) }
            model.totalAmount.observe(viewLifecycleOwner){ onAmountChanged(this,it) }
            model.cardNumberLength.observe(viewLifecycleOwner){ applyCardNumberLength(this,it) }
            model.cvvLength.observe(viewLifecycleOwner){ applyCvvLength(this,it) }
            model.emiTenures.observe(viewLifecycleOwner){ setEmiTenures(this,it) }
            model.offerError.observe(viewLifecycleOwner){ showOfferError(this,it) }
            model.offerLabel.observe(viewLifecycleOwner){ showOfferLabel(this,it) }
            model.customNote.observe(viewLifecycleOwner){ showSiSummary(this,it) }
            model.expiryError.observe(viewLifecycleOwner){ showExpiryError(this,it) }
            model.cvvError.observe(viewLifecycleOwner){ showCvvError(this,it) }
            model.bankDown.observe(viewLifecycleOwner){ showBankDown(this,it) }
            model.cardNumberFocused.observe(viewLifecycleOwner) { toggleCardStroke(this,it) }
            model.nameOnCardFocused.observe(viewLifecycleOwner) { toggleNameContainer(this,it) }
            model.expiryFocused.observe(viewLifecycleOwner) { toggleExpiryStroke(this,it) }
            model.cvvFocused.observe(viewLifecycleOwner) { toggleCvvStroke(this,it) }
            model.payButtonEnabled.observe(viewLifecycleOwner){ toggleCardPayButton(this,it) }
            model.clearExpiry.observe(viewLifecycleOwner){ clearExpiryInput(this,it) }
            model.offerTextColor.observe(viewLifecycleOwner){ setOfferTextColor(this,it) }
            model.showTransparentView.observe(viewLifecycleOwner){ toggleTransparentOverlay(this,it) }
            model.expiryToolTip.observe(viewLifecycleOwner){ showTextToolTip(this,it)}
            model.cvvToolTip.observe(viewLifecycleOwner){ showImageToolTip(this,it)}
            model.dismissToolTip.observe(viewLifecycleOwner){ hideToolTip(it) }
            model.cardNumberLabelText.observe(viewLifecycleOwner){ setCardNumberLabel(this,it) }
            model.bottomSheetLayout.observe(viewLifecycleOwner){ showBottomSheet(this,it) }
            model.dismissBottomSheet.observe(viewLifecycleOwner){ dismissBottomSheet(this,it) }
            model.selectInstallmentText.observe(viewLifecycleOwner){ setSelectInstallmentText(this,it) }
            model.installmentSummary.observe(viewLifecycleOwner){ noOpObserver(this,it) }
            model.showEmiInterest.observe(viewLifecycleOwner){ toggleInterest(this,it) }
            model.emiInterestText.observe(viewLifecycleOwner){ setEmiInterestText(this,it) }
            model.emiInstallmentFocused.observe(viewLifecycleOwner){ toggleEmiInstallmentStroke(this,it) }
            model.hideKeyboard.observe(viewLifecycleOwner){ hideKeyboardOnEvent(this,it) }
            model.cardCategory.observe(viewLifecycleOwner){ setCardCategory(this, it) }
            model.cardType.observe(viewLifecycleOwner){ setCardType(this,it) }
            model.showConsentText.observe(viewLifecycleOwner){ toggleConsentText(this,it) }
            model.showNameOnCard.observe(viewLifecycleOwner) { animateNameOnCardLayout(this,it) }
            model.showProgress.observe(viewLifecycleOwner){ showProgress(this,it) }
            model.highlightCardNumber.observe(viewLifecycleOwner) { highlightCardLayout(this,it) }
            model.clearCvvFocus.observe(viewLifecycleOwner){ clearCvvFocus(this,it) }
            model.requestCvvFocus.observe(viewLifecycleOwner){ requestCvvFocus(this,it) }
        }

        // These come from the activity-scoped model: whether the change-offer row shows, a payment
        // trigger, and whether an offer is selected.
        sharedViewModel?.showChangeOffer?.observe(viewLifecycleOwner) { showOfferChange(this,it) }
        sharedViewModel?.paymentEvent?.observe(viewLifecycleOwner) { onEventReceived(this,it) }
        sharedViewModel?.offerSelected?.observe(viewLifecycleOwner) { updateOfferDiscount(this,it) }

        viewModel?.let { model ->
            model.cardNumberEnabled.observe(viewLifecycleOwner) { setCardNumberEnabled(this,it) }
            model.gvCardNumberLength.observe(viewLifecycleOwner){ applyGvCardLength(this,it) }
            model.showGlobalVaultCard.observe(viewLifecycleOwner){ toggleGlobalVaultCard(this,it) }
            model.showEmiSwitch.observe(viewLifecycleOwner){ toggleEmiSwitchLayout(this,it) }
            model.paymentOptionError.observe(viewLifecycleOwner){ showPaymentOptionError(this,it) }
            model.showEmiTenures.observe(viewLifecycleOwner){ toggleEmiTenuresLayout(this,it) }
            model.showSaveCardSwitch.observe(viewLifecycleOwner) { toggleSwitchSaveCardLayout(this,it) }
            model.isSaveCardNudge.observe(viewLifecycleOwner){ setSaveCardNudgeFlag(this,it) }
        }
    }



    /**
     * Requests focus, tells the view model the card field is focused and shows the keyboard on
     * that view. onCreateView uses it for the initial focus.
     */
    val focusField: (view: View?) -> Unit = { view ->
        view?.requestFocus()
        viewModel?.onCardNumberFocusChanged(true)
        view?.let {
            ViewUtils.showSoftKeyboard(it)
        }
    }

    /**
     * Entry point for paying, called from Pay and from the nudge buttons. When offline, it only
     * registers the network receiver and shows a snackbar. When online, it stores the name and
     * then either pays at once or, if an offer is selected, validates the offer first with this
     * fragment as listener, so that onValidateOfferResponse decides what happens next.
     */
    private fun submitCard() {
        if (ViewUtils.isInternetAvailable(requireContext())) {
            ViewUtils.dismissSnackBar()
            // The name is trimmed before storing, so "  A B  " becomes "A B".
            viewModel?.cardOption?.nameOnCard = nameOnCardInput?.text.toString().trim()
            if (Utils.isOfferSelected()) {
                // A selected offer cannot be checked until the view model enables the card number,
                // so it is marked invalid instead.
                if (!isCardNumberEnabled) {
                    sharedViewModel?.setOfferValid(false)
                } else {
                    // The view model's number has its spaces stripped, e.g. "4111 1111 1111 1111"
                    // becomes "4111111111111111"; in GlobalVault mode it ends with the saved last four.
                    val cardNumber = viewModel?.cardNumber.toString()
                    // The offer category comes from the card type in the BIN info. If no category
                    // is found, including when the BIN info is missing, the offer is marked
                    // invalid and no request is made.
                    Utils.getCategoryForOffer(viewModel?.cardOption?.cardBinInfo?.cardType?.name)?.let { category ->
                        SdkUiInitializer.apiLayer?.validateOfferDetails(category, cardNumber, null, null, this)
                    } ?: sharedViewModel?.setOfferValid(false)
                }
            } else {
                // With no offer selected, payment starts without any validation.
                viewModel?.makePayment()
            }
        } else {
            NetworkManager.registerReceiver(requireContext().applicationContext)
            ViewUtils.showSnackBar(this.resources.getString(R.string.payu_no_internet_connection), R.drawable.payu_no_internet, activity)
        }
    }

    // Shows the overlay and blocks scrolling underneath it
    private val attachLayoutListener: () -> Unit = {
        globalLayoutListener =
            ViewUtils.attachViewTreeListener(addCardLayout, transparentView)
        transparentView?.visibility = View.VISIBLE
        addCardScrollView?.setOnTouchListener { view, motionEvent -> blockAddCardScroll(view, motionEvent) }
        activityScrollView?.setOnTouchListener { view, motionEvent -> blockActivityScroll(view, motionEvent) }
    }

    /**
     * Needs viewModel and all the input fields bound. The card watcher's delimiter is the first
     * character of the view model's cardNumberSeparator. Each watcher gets this fragment as its
     * InputChangeListener, which is how edits reach onInputChanged.
     */
    private fun setupTextWatchers(et: MonitoringEditText) {
        cardInputWatcher = InputFormatWatcher(et, CARD_NUMBER_GROUP_SIZE, viewModel!!.cardNumberSeparator[0], this)
        expiryWatcher = InputFormatWatcher(expiryInput!!, NORMAL_EXPIRY_GROUP_SIZE, DELIMITER, this)
        cvvWatcher = InputFormatWatcher(cvvInput!!, 6, '\u0000', this)
        nameOnCardWatcher = InputFormatWatcher(nameOnCardInput!!, 6, '\u0000', this)
        mobileNumberWatcher = InputFormatWatcher(mobileNumberInput!!, 6, '\u0000', this)
        bajajCardNumberWatcher = InputFormatWatcher(bajajCardNumberInput!!, 6, '\u0000', this)

        et.addTextChangedListener(cardInputWatcher)
        expiryInput?.addTextChangedListener(expiryWatcher)
        cvvInput?.addTextChangedListener(cvvWatcher)
        nameOnCardInput?.addTextChangedListener(nameOnCardWatcher)
        mobileNumberInput?.addTextChangedListener(mobileNumberWatcher)
        bajajCardNumberInput?.addTextChangedListener(bajajCardNumberWatcher)
    }

    /**
     * Called for each bottom sheet once its layout is inflated, whatever that layout is, so any
     * lookup here may find nothing. It wires the close icon, writes the payable amount, fills the
     * tenure list when there is one and binds the nudge buttons.
     */
    override fun getInflatedView(view: View, bottomSheet: RoundedCornerBottomSheet) {
        val closeIcon: ImageView? = view.findViewById(R.id.ivCloseIcon)
        closeIcon?.setOnClickListener { onCloseIconClicked(this, it) }
        val amountText: TextView? = view.findViewById(R.id.tvAmount)
        this.amountText = amountText
        // The amount string is parsed and turned back into text before formatting, e.g. "1500"
        // becomes "1500.0" for Utils.formatAmount.
        amountText?.text = context?.getString(
        R.string.pay_amount,
        Utils.formatAmount(
            SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.toDoubleOrNull().toString()
        )
    )

        // A null or empty tenure list leaves the recycler view untouched.
        emiTenures.takeIf {
            !it.isNullOrEmpty()
        }?.let { emiTenureList ->
            val recyclerView = view.findViewById<RecyclerView>(R.id.rvEmiTenures)
            recyclerView?.layoutManager = LinearLayoutManager(context)
            val adapter = emiTenuresAdapter
            if (adapter == null) {
                emiTenuresAdapter = EmiTenuresAdapter(context, emiTenureList, viewModel)
            } else {
                adapter.setList(emiTenureList)
            }
            recyclerView?.adapter = emiTenuresAdapter
        }

        bindSaveCardNudgeButtons(view)
    }

    /**
     * Returning true consumes every touch, so both scroll views stay still while the overlay is
     * shown. toggleTransparentOverlay removes these listeners again.
     */
    private val blockAddCardScroll: (view: View, event: MotionEvent) -> Boolean = { view, event -> true }
    private val blockActivityScroll: (view: View, event: MotionEvent) -> Boolean = { view, event -> true }
    /**
     * Reacts only to true; false leaves any open tooltip as it is.
     */
    private val hideToolTip: (hide: Boolean) -> Unit = { hide ->
        if (hide)
            ViewUtils.hideToolTip()
    }
    private val setSaveCardNudgeFlag: (AddCardFragment, Boolean) -> Unit = { fragment, value -> fragment.isSaveCardNudge = value}
    private val setCardNumberEnabled: (AddCardFragment, Boolean) -> Unit = { fragment, value -> fragment.isCardNumberEnabled = value }
    /**
     * Shows the change-offer row with the title and description from InternalConfig.offerInfo, or
     * hides the row.
     */
    private val showOfferChange: (AddCardFragment, Boolean) -> Unit = { fragment, show ->
        if (show) {
            fragment.changeOfferOption?.visibility = View.VISIBLE
            fragment.offerTitle?.text = InternalConfig.offerInfo?.title
            fragment.offerDetails?.text = InternalConfig.offerInfo?.description
        } else
            fragment.changeOfferOption?.visibility = View.GONE
    }

    /**
     * On selection, the payable amount is the payment amount minus the offer discount, e.g. 1000
     * minus 150 gives 850.0. The discount counts as applied only for a non-cashback offer that has
     * discount details; without details, the payable amount passed is null. On deselection, the
     * shared amounts are reset. In both cases, the card offer is rechecked once BIN info exists.
     */
    private val updateOfferDiscount: (AddCardFragment, Boolean) -> Unit = { fragment, isSelected ->
        if (isSelected) {
            val payableAmount = InternalConfig.offerInfo?.discountDetailsOfOffers?.discount?.let { discount ->
                SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.toDouble()?.minus(discount.toDouble())
            }
            fragment.sharedViewModel?.updateAmounts(
                payableAmount,
                fragment.discountAmount,
                fragment.totalAmount,
                isDiscountApplied = InternalConfig.offerInfo?.offerType != "CASHBACK" &&
                        InternalConfig.offerInfo?.discountDetailsOfOffers != null
            )
        } else {
            fragment.sharedViewModel?.resetAmounts(
                isDiscountApplied = InternalConfig.offerInfo?.discountDetailsOfOffers != null &&
                        InternalConfig.offerInfo?.offerType != "CASHBACK"
            )
        }
        if (fragment.viewModel?.cardOption?.cardBinInfo != null) {
            fragment.viewModel?.updateCardOffer()
        }
    }

    /**
     * Any non-null payment event from the shared model starts the payment; the event's content is
     * not read.
     */
    private val onEventReceived: (AddCardFragment, Event<*>?) -> Unit = { fragment, event -> if (event != null) fragment.viewModel?.makePayment() }
    /**
     * Stores the scheme in the card's BIN info, then asks for the issuer image of the whole card
     * option. A null scheme puts the placeholder back.
     */
    private val loadCardScheme: (AddCardFragment, CardScheme?) -> Unit = { fragment, scheme: CardScheme? ->
        if (scheme != null) {
            fragment.viewModel?.cardOption?.cardBinInfo?.cardScheme = scheme
            val imageParam =
                ImageParam(
                    fragment.viewModel?.cardOption!!,
                    true,
                    R.drawable.payu_cards_placeholder
                )
            SdkUiInitializer.apiLayer?.getImageForPaymentOption(
                imageParam,
                object : OnFetchImageListener {
                    override fun onImageGenerated(imageDetails: ImageDetails) {
                        ImageViewUtils.setImage(fragment.issuerImage, imageDetails)
                    }
                })

        } else
            fragment.issuerImage?.setImageResource(R.drawable.payu_cards_placeholder)
    }
    private val setDiscountAmount: (AddCardFragment, Double?) -> Unit = { fragment, amt ->
        fragment.discountAmount = amt
    }
    private val setEmiTenures: (AddCardFragment, ArrayList<PaymentOption>?) -> Unit = { fragment, list ->
        fragment.emiTenures = list
    }
    /**
     * A non-empty label is shown in green, with the offer background on the card field; an empty
     * label hides the offer text. Afterwards, focus returns to the card field unless the view
     * model reports isFocusHandled.
     */
    private val showOfferLabel: (AddCardFragment, String?) -> Unit = { fragment, label ->
        if (!label.isNullOrEmpty()) {
            fragment.cardNumberLayout?.setBackgroundResource(R.drawable.payu_rounded_corner_image_for_edittext)
            fragment.offerText?.text = label
            fragment.offerText?.visibility = View.VISIBLE
            fragment.offerText?.setTextColor(
                ContextCompat.getColor(
                    fragment.requireContext(),
                    R.color.payu_color_36b37e
                )
            )
        }else{
            fragment.offerText?.visibility = View.GONE
        }
        fragment.cardNumberInput?.let { input ->
            fragment.viewModel?.let { model ->
                if (!model.isFocusHandled) input.requestFocus()
            }
        }

    }
    /**
     * Records the state on the view model. The red bank-down message appears only when the bank is
     * down and the offer is card based. A false value updates only the flag and leaves the UI as
     * it is.
     */
    private val showBankDown: (AddCardFragment, Boolean?) -> Unit = { fragment, show ->
        if (show != null) {
            fragment.viewModel?.isBankDown = show
            val isCardBasedOffer = fragment.viewModel?.isCardOffer
            if (show) {
                if (isCardBasedOffer!!) {
                    fragment.cardNumberLayout?.setBackgroundResource(R.drawable.payu_rounded_corner_image_red)
                    fragment.offerText?.text = fragment.resources.getString(R.string.payu_bankdown)
                    fragment.offerText?.visibility = View.VISIBLE
                    fragment.offerText?.setTextColor(
                        ContextCompat.getColor(
                            fragment.requireContext(),
                            R.color.payu_color_de350b
                        )
                    )
                }
            }

        }
    }

    /**
     * The value is a colour resource id, resolved against the current context.
     */
    private val setOfferTextColor: (AddCardFragment, Int?) -> Unit = { fragment, color ->
        fragment.offerText?.setTextColor(ContextCompat.getColor(fragment.requireContext(), color!!))
    }
    /**
     * Anchors the expiry tooltip on its icon; a null model shows nothing.
     */
    private val showTextToolTip: (AddCardFragment, ToolTipModel?) -> Unit = { fragment, model ->
        if (model != null) {
            ViewUtils.showTextToolTip(
                fragment.requireActivity(),
                fragment.expiryTooltipIcon!!,
                null,
                model
            )
        }
    }
    /**
     * Creates the BIN info on demand, so the type can be stored even when it arrives before any
     * other BIN data. setCardCategory does the same for the category.
     */
    private val setCardType: (AddCardFragment, CardType?) -> Unit = { fragment, type ->
        if (type != null) {
            if (fragment.viewModel?.cardOption?.cardBinInfo == null)
                fragment.viewModel?.cardOption?.cardBinInfo = CardBinInfo()
            fragment.viewModel?.cardOption?.cardBinInfo?.cardType = type
        }
    }
    /**
     * A focused field takes the configured primary colour, falling back to one_payu_colorPrimary.
     * An unfocused field gets ViewUtils' default stroke. The other stroke toggles below follow the
     * same rule.
     */
    private val toggleCardStroke: (AddCardFragment, Boolean) -> Unit = { fragment, show ->
        if (show) {
            ViewUtils.updateStrokeColor(
                fragment.requireContext(),
                fragment.cardNumberLayout,
                SdkUiInitializer.apiLayer?.config?.primaryColor,
                R.color.one_payu_colorPrimary
            )
        } else
            ViewUtils.updateStrokeColor(
                fragment.requireContext(),
                fragment.cardNumberLayout
            )
    }
    /**
     * Saves the new total and pushes amounts to the shared model. For a non-cashback offer with a
     * discount, the payable amount is the payment amount minus that discount, e.g. 1200 minus 200
     * gives 1000.0, and isDiscountApplied is true. Otherwise only the discount and the total are
     * passed, with isDiscountApplied false.
     */
    private val onAmountChanged: (AddCardFragment, Double?) -> Unit = { fragment, amount ->
        fragment.totalAmount = amount
        val offerDetailsOfOffers: DiscountDetailsofOffers? =
            InternalConfig.offerInfo?.discountDetailsOfOffers
        val discount: Double? = offerDetailsOfOffers?.discount
        if (discount != null && InternalConfig.offerInfo?.offerType != "CASHBACK") {
            fragment.sharedViewModel?.let {
                it.updateAmounts(
                    SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.toDouble()
                        ?.minus(
                            InternalConfig.offerInfo?.discountDetailsOfOffers?.discount!!
                        ),
                    fragment.discountAmount,
                    amount, isDiscountApplied = true
                )
            }
        } else {
            fragment.sharedViewModel?.let {
                it.updateAmounts(
                    discountAmount = fragment.discountAmount,
                    totalAmount = amount,
                    isDiscountApplied = false
                )
            }
        }
    }

    /**
     * Creates a new sheet for each layout id and shows it through the activity's fragment manager.
     * This is skipped while the activity is missing, finishing or destroyed. Setting this fragment
     * as the sheet's listener is what brings getInflatedView into play.
     */
    private val showBottomSheet: (AddCardFragment, Int?) -> Unit =
    { fragment, layoutId ->
        if (fragment.activity != null && !fragment.requireActivity().isFinishing && !fragment.requireActivity().isDestroyed
        ) {
            fragment.bottomSheet = RoundedCornerBottomSheet.newInstance(layoutId!!)
            fragment.bottomSheet?.show(fragment.requireActivity().supportFragmentManager, fragment.bottomSheet?.tag)
            fragment.bottomSheet?.setListener(fragment)
        }
    }
    /**
     * Only shows the summary; a null or empty note leaves the block as it was.
     */
    private val showSiSummary: (AddCardFragment, String?) -> Unit = { fragment, summary ->
        if (!summary.isNullOrEmpty()) {
            fragment.siSummaryLayout?.visibility = View.VISIBLE
            fragment.siSummaryTitle?.text = summary
        }
    }

    /**
     * Anchors the CVV tooltip on its icon; a null model shows nothing.
     */
    private val showImageToolTip: (AddCardFragment, ToolTipModel?) -> Unit = { fragment, model ->
        if (model != null) {
            ViewUtils.showImageToolTip(
                fragment.requireActivity(),
                fragment.cvvTooltipIcon!!,
                null,
                model
            )
        }
    }
    /**
     * Sets the save flag on all three options, closes the sheet through the dismissBottomSheet
     * observer and then submits.
     */
    private val onSaveCardClicked: (AddCardFragment, View) -> Unit = { fragment, _ ->
        fragment.viewModel?.let { model ->
            model.cardOption?.shouldSaveCard = true
            model.sodexoCardOption?.shouldSaveCard = true
            model.emiOption?.apply {
                shouldSaveCard = true
            }
            model.dismissBottomSheet.value = true
        }
        fragment.submitCard()
    }

    /**
     * Leaves the save flags as Pay set them, so cardOption still stays unsaved, then closes the
     * sheet and submits.
     */
    private val onContinueWithoutSaving: (AddCardFragment, View) -> Unit = { fragment, _ ->
        fragment.viewModel?.closeBottomSheet()
        fragment.submitCard()
    }
    private val onCloseIconClicked: (AddCardFragment, View) -> Unit = { fragment, view ->
        fragment.viewModel?.closeBottomSheet()
    }

    /**
     * The nudge's back button only closes the sheet; payment is not started.
     */
    private val onNudgeBackClicked: (AddCardFragment, View) -> Unit = { fragment, view ->
        fragment.viewModel?.closeBottomSheet()
    }
    /**
     * A null error resets the stroke and hides the message; any other value turns the stroke red
     * and shows the text. showExpiryError below does the same for expiry.
     */
    private val showCvvError: (AddCardFragment, String?) -> Unit = { fragment, error ->
        if (error == null) {
            ViewUtils.updateStrokeColor(
                fragment.requireContext(),
                fragment.cvvLayout
            )
            fragment.cvvErrorText?.visibility = View.GONE
        } else {
            ViewUtils.updateStrokeColor(
                fragment.requireContext(),
                fragment.cvvLayout,
                R.color.payu_color_de350b
            )
            fragment.cvvErrorText?.visibility = View.VISIBLE
            fragment.cvvErrorText?.text = error
        }
    }
    private val showExpiryError: (AddCardFragment, String?) -> Unit = { fragment, error ->
        if (error == null) {
            ViewUtils.updateStrokeColor(
                fragment.requireContext(),
                fragment.expiryLayout
            )
            fragment.expiryErrorText?.visibility = View.GONE
        } else {
            ViewUtils.updateStrokeColor(
                fragment.requireContext(),
                fragment.expiryLayout,
                R.color.payu_color_de350b
            )
            fragment.expiryErrorText?.visibility = View.VISIBLE
            fragment.expiryErrorText?.text = error
        }
    }
    /**
     * Without an error, the stroke follows the card field's focus, and the offer text is reset to
     * its default string, hidden and recoloured green, ready for the next label. With an error,
     * the stroke and the text turn red and the message is shown.
     */
    private val showOfferError: (AddCardFragment, String?) -> Unit = { fragment, error ->
        if (error == null) {
            if (fragment.cardNumberInput!!.hasFocus()) {
                ViewUtils.updateStrokeColor(
                    fragment.requireActivity(),
                    fragment.cardNumberLayout,
                    SdkUiInitializer.apiLayer?.config?.primaryColor,
                    R.color.one_payu_colorPrimary
                )
            } else
                ViewUtils.updateStrokeColor(
                    fragment.requireContext(),
                    fragment.cardNumberLayout
                )
            fragment.offerText?.text = fragment.resources.getString(R.string.payu_offer_s)
            fragment.offerText?.visibility = View.GONE
            fragment.offerText?.setTextColor(
                ContextCompat.getColor(
                    fragment.requireContext(),
                    R.color.payu_color_36b37e
                )
            )
        } else {
            ViewUtils.updateStrokeColor(
                fragment.requireContext(),
                fragment.cardNumberLayout,
                R.color.payu_color_de350b
            )
            fragment.offerText?.text = error
            fragment.offerText?.visibility = View.VISIBLE
            fragment.offerText?.setTextColor(
                ContextCompat.getColor(
                    fragment.requireContext(),
                    R.color.payu_color_de350b
                )
            )
        }
    }
    private val setCardNumberLabel: (AddCardFragment, String?) -> Unit = { fragment, label ->
        fragment.cardNumberLabel?.text = label
    }
    private val setCardCategory: (AddCardFragment, String?) -> Unit = { fragment, category ->
        if (category != null) {
            if (fragment.viewModel?.cardOption?.cardBinInfo == null)
                fragment.viewModel?.cardOption?.cardBinInfo = CardBinInfo()
            fragment.viewModel?.cardOption?.cardBinInfo?.cardCategory = category
        }
    }

    private val setSelectInstallmentText: (AddCardFragment, String?) -> Unit = { fragment, text ->
        fragment.emiSelectText?.text = text
    }

    /**
     * installmentSummary is observed without any change to the UI.
     */
    private val noOpObserver: (AddCardFragment, String?) -> Unit = { _, _ -> }

    private val setEmiInterestText: (AddCardFragment, String?) -> Unit = { fragment, text ->
        fragment.emiInterestText?.text = text
    }

    /**
     * A length filter only stops new input, so text already over the limit is cut here. With len
     * 16 and 19 characters, the first 16 are kept and the cursor goes to 16. A length of 0 blocks
     * all input and skips the trim.
     */
    private val applyCardNumberLength: (AddCardFragment, Int?) -> Unit = { fragment, len ->
        fragment.cardNumberInput?.filters = arrayOf(InputFilter.LengthFilter(len!!))
        if (len!! > 0 && fragment.cardNumberInput?.text?.length!! >= len) {
            fragment.cardNumberInput?.setText(fragment.cardNumberInput?.text?.toString()?.substring(0, len))
            fragment.cardNumberInput?.setSelection(len)
        }
    }
    /**
     * The CVV filter limits only further typing; existing text is not trimmed.
     */
    private val applyCvvLength: (AddCardFragment, Int?) -> Unit = { fragment, len ->
        fragment.cvvInput?.filters = arrayOf(InputFilter.LengthFilter(len!!))
    }
    /**
     * Same trim rule as applyCardNumberLength, applied to the vault field.
     */
    private val applyGvCardLength: (AddCardFragment, Int?) -> Unit = { fragment , len ->
        fragment.gvCardInput?.filters = arrayOf(InputFilter.LengthFilter(len!!))
        if (len!! > 0 && fragment.gvCardInput?.text?.length!! >= len) {
            fragment.gvCardInput?.setText(fragment.gvCardInput?.text?.toString()?.substring(0, len))
            fragment.gvCardInput?.setSelection(len)
        }
    }
    private val toggleNameContainer: (AddCardFragment, Boolean) -> Unit = { fragment, show ->
        if (show) {
            ViewUtils.updateStrokeColor(
                fragment.requireContext(),
                fragment.nameOnCardContainer,
                SdkUiInitializer.apiLayer?.config?.primaryColor,
                R.color.one_payu_colorPrimary
            )

        } else ViewUtils.updateStrokeColor(
            fragment.requireContext(),
            fragment.nameOnCardContainer
        )
    }
    /**
     * Focusing the expiry field also hides its error text. The error comes back only through
     * showExpiryError.
     */
    private val toggleExpiryStroke: (AddCardFragment, Boolean) -> Unit = { fragment, show ->
        if (show) {
            ViewUtils.updateStrokeColor(
                fragment.requireContext(),
                fragment.expiryLayout,
                SdkUiInitializer.apiLayer?.config?.primaryColor,
                R.color.one_payu_colorPrimary
            )
            fragment.expiryErrorText?.visibility = View.GONE
        } else
            ViewUtils.updateStrokeColor(
                fragment.requireContext(),
                fragment.expiryLayout
            )
    }
    /**
     * Focusing CVV hides its error text, which reappears only through showCvvError.
     */
    private val toggleCvvStroke: (AddCardFragment, Boolean) -> Unit = { fragment, show ->
        if (show) {
            ViewUtils.updateStrokeColor(
                fragment.requireContext(),
                fragment.cvvLayout,
                SdkUiInitializer.apiLayer?.config?.primaryColor,
                R.color.one_payu_colorPrimary
            )
            fragment.cvvErrorText?.visibility = View.GONE
        } else
            ViewUtils.updateStrokeColor(
                fragment.requireContext(),
                fragment.cvvLayout
            )
    }
    /**
     * Focus also sets the installment text and the total text to the dark colour when a context is
     * available. Losing focus resets only the stroke and leaves those text colours as they are.
     */
    private val toggleEmiInstallmentStroke: (AddCardFragment, Boolean) -> Unit = { fragment, focused ->
        if (focused) {
            ViewUtils.updateStrokeColor(
                fragment.requireContext(),
                fragment.emiInstallmentLayout,
                SdkUiInitializer.apiLayer?.config?.primaryColor,
                R.color.one_payu_colorPrimary
            )
            if (fragment.context != null) {
                fragment.emiSelectText?.setTextColor(
                    ContextCompat.getColor(fragment.requireContext(), R.color.payu_color_0d1b2e)
                )
                fragment.totalAmountText?.setTextColor(
                    ContextCompat.getColor(fragment.requireContext(), R.color.payu_color_0d1b2e)
                )
            }
        } else
            ViewUtils.updateStrokeColor(
                fragment.requireContext(),
                fragment.emiInstallmentLayout
            )
    }
    private val toggleCardPayButton: (AddCardFragment, Boolean) -> Unit = { fragment, enable ->
        if (enable) ViewUtils.enableView(fragment.payButton) else ViewUtils.disableView(fragment.payButton)
    }
    /**
     * Clears the expiry on true; false does nothing.
     */
    private val clearExpiryInput: (AddCardFragment, Boolean) -> Unit = { fragment, clear ->
        if (clear) fragment.expiryInput?.text?.clear()
    }
    /**
     * Showing runs attachLayoutListener. Hiding undoes each of its steps: it removes the layout
     * listener, hides the overlay and drops the touch blockers, so both scroll views scroll again.
     */
    private val toggleTransparentOverlay: (AddCardFragment, Boolean) -> Unit = { fragment, enable ->
        if (enable) {
            fragment.attachLayoutListener()
        } else {
            ViewUtils.removeViewTreeListener(fragment.globalLayoutListener, fragment.addCardLayout)
            fragment.transparentView?.visibility = View.GONE
            fragment.addCardScrollView?.setOnTouchListener(null)
            fragment.activityScrollView?.setOnTouchListener(null)
        }
    }
    /**
     * Showing the vault field hides the regular card layout and input. Hiding the vault field
     * leaves the regular ones untouched.
     */
    private val toggleGlobalVaultCard: (AddCardFragment, Boolean) -> Unit = { fragment, show ->
        if (show) {
            fragment.cardNumberGvLayout?.visibility = View.VISIBLE
            fragment.cardNumberLayout?.visibility = View.GONE
            fragment.cardNumberInput?.visibility = View.GONE

        } else
            fragment.cardNumberGvLayout?.visibility = View.GONE

    }
    /**
     * Acts only on the sheet stored by showBottomSheet.
     */
    private val dismissBottomSheet: (AddCardFragment, Boolean) -> Unit = { fragment, dismiss ->
        if (dismiss) fragment.bottomSheet?.dismiss()
    }
    private val toggleInterest: (AddCardFragment, Boolean) -> Unit = { fragment, show ->
        fragment.emiInterestText?.visibility = if (show) View.VISIBLE else View.GONE
    }
    private val hideKeyboardOnEvent: (AddCardFragment, Boolean) -> Unit = { fragment, hide ->
        if (hide) ViewUtils.hideSoftKeyboard(fragment.activity)
    }
    private val toggleConsentText: (AddCardFragment, Boolean) -> Unit = { fragment, show ->
        fragment.consentText?.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Showing makes the block visible at once and fades it in over ANIMATION_DURATION. Hiding runs
     * only when the block is visible and no fade-out is in progress. The block stays visible
     * during the fade, and NameOnCardAnimationListener sets it to GONE at the end.
     */
    private val animateNameOnCardLayout: (AddCardFragment, Boolean) -> Unit = { fragment , show ->
        if (show) {
            fragment.nameOnCardLayout?.visibility = View.VISIBLE
            val fadeInAnimation = AlphaAnimation(0f, 1f).apply {
                interpolator = DecelerateInterpolator()
                duration = ANIMATION_DURATION
            }
            fragment.nameOnCardLayout?.animation = fadeInAnimation
        } else if (fragment.nameOnCardLayout?.visibility == View.VISIBLE && !fragment.isFadingOut) {
                fragment.isFadingOut = true
                val fadeOutAnimation = AlphaAnimation(1f, 0f).apply {
                    interpolator = AccelerateInterpolator()
                    duration = ANIMATION_DURATION
                }
                fragment.nameOnCardLayout?.animation = fadeOutAnimation
                fadeOutAnimation.setAnimationListener(NameOnCardAnimationListener(fragment))
        }
    }

    private val showProgress: (AddCardFragment, Boolean) -> Unit = { fragment, show ->
        if (show) ViewUtils.showProgressDialog(fragment.context)
        else ViewUtils.hideProgressDialog()
    }

    /**
     * Only sets the highlight background; false leaves the current background.
     */
    private val highlightCardLayout: (AddCardFragment, Boolean) -> Unit = { fragment, highlight ->
        if (highlight)
            fragment.cardNumberLayout?.setBackgroundResource(R.drawable.payu_rounded_corner_image_for_edittext)
    }


    /**
     * Hides the keyboard first, then drops the CVV focus.
     */
    private val clearCvvFocus: (AddCardFragment, Boolean) -> Unit = { fragment, clear ->
        if (clear) {
            ViewUtils.hideSoftKeyboard(fragment.activity)
            fragment.cvvInput!!.clearFocus()
        }
    }

    private val requestCvvFocus: (AddCardFragment, Boolean) -> Unit = { fragment, focus ->
        if (focus) fragment.cvvInput!!.requestFocus()
    }

    /**
     * Every emission also unchecks the switch. If it was checked, onCheckedChanged then hides the
     * tenures and clears isEmiSwitchChecked.
     */
    private val toggleEmiSwitchLayout: (AddCardFragment, Boolean) -> Unit = { fragment, show ->
        fragment.switchEmiLayout?.visibility = if (show) View.VISIBLE else View.GONE
        fragment.emiSwitch?.isChecked = false
    }

    /**
     * Shows the snackbar on each emission, whatever its value, as long as the activity is neither
     * destroyed nor finishing.
     */
    private val showPaymentOptionError: (AddCardFragment, Boolean) -> Unit =
        { fragment, show ->
            if (fragment.activity?.isDestroyed == false && fragment.activity?.isFinishing == false)
                ViewUtils.showSnackBar(
                    fragment.getString(R.string.payment_option_error_message),
                    R.drawable.payu_emi,
                    fragment.activity
                )
        }

    private val toggleEmiTenuresLayout: (AddCardFragment, Boolean) -> Unit ={
            fragment,visible->
        fragment.emiTenuresLayout?.visibility =  if (visible) View.VISIBLE else View.GONE

    }

    private val toggleSwitchSaveCardLayout: (AddCardFragment, Boolean) -> Unit = { fragment, visible ->
        fragment.switchSaveCardLayout?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /** Shows the vault card's issuer image. */
    class ImageLoadListener(private val fragment: AddCardFragment) : OnFetchImageListener {
        /**
         * Called with the image for the option requested in onCreateView. This nested class has no
         * outer instance, so it holds the fragment explicitly.
         */
        override fun onImageGenerated(imageDetails: ImageDetails) = ImageViewUtils.setImage(fragment.issuerImageGv, imageDetails)
    }

    /** Hides the name-on-card block once its fade-out ends, so it can fade out again later. */
    class NameOnCardAnimationListener(private val fragment: AddCardFragment) : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation?) {}

        /**
         * Until isFadingOut is cleared here, animateNameOnCardLayout ignores every further hide
         * request.
         */
        override fun onAnimationEnd(animation: Animation?) {
            fragment.nameOnCardLayout?.visibility = View.GONE
            fragment.isFadingOut = false
        }

        override fun onAnimationRepeat(animation: Animation?) {}
    }
}
