/*
 * Collects a phone number or wallet id for one wallet payment option and starts the payment from
 * it. onCreate reads the PaymentModel from the arguments. onCreateView binds the views, gets the
 * activity-scoped CardPaymentViewModel for offer and amount state, and builds a fragment-scoped
 * WalletViewModel from the payment model. observeViewModels then mirrors each LiveData into the
 * views through companion setters that take the fragment as a parameter, while clicks, focus
 * changes, text edits and hint-picker results flow back into the view models. A pay click either
 * asks the api layer to validate the selected offer, continuing in onValidateOfferResponse, or
 * calls makePayment directly.
 */
package com.payu.ui.view.fragments

import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import android.os.Bundle
import android.os.SystemClock
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.auth.api.credentials.Credential
import com.google.android.gms.auth.api.credentials.Credentials
import com.google.android.gms.auth.api.credentials.CredentialsOptions
import com.google.android.gms.auth.api.credentials.HintRequest
import com.payu.base.listeners.OnValidateOfferListener
import com.payu.base.models.ImageDetails
import com.payu.base.models.InternalConfig
import com.payu.base.models.PaymentModel
import com.payu.base.models.PaymentType
import com.payu.base.models.ValidateOfferInfo
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.adapters.HorizontalAdapter
import com.payu.ui.model.managers.NetworkManager
import com.payu.ui.model.utils.AnalyticsUtils
import com.payu.ui.model.utils.ImageViewUtils
import com.payu.ui.model.utils.MultipleClickHandler
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.viewmodel.CardPaymentViewModel
import com.payu.ui.viewmodel.Event
import com.payu.ui.viewmodel.ViewModelFactory
import com.payu.ui.viewmodel.WalletViewModel

/**
 * The fragment is its own click, focus and offer-validation listener, so one instance is
 * registered on the change-offer, verify and pay views and on the phone field, and is passed to
 * validateOfferDetails.
 */
internal class WalletFragment : Fragment(),
    View.OnClickListener,
    View.OnFocusChangeListener,
    OnValidateOfferListener {

    /**
     * Fragment-scoped. It stays null if the activity was finishing or destroyed during
     * onCreateView, and then every ?. call on it does nothing.
     */
    private var walletViewModel: WalletViewModel? = null
    /**
     * Set from the paymentModel argument in onCreate. onCreateView dereferences it with !!, so the
     * fragment must be created with that argument.
     */
    private var paymentModel: PaymentModel? = null
    private var payButton: Button? = null
    private var verifyNumberButton: TextView? = null
    private var changeOfferButton: TextView? = null
    private var changeOfferOptionLayout: RelativeLayout? = null
    private var walletFooterLayout: LinearLayout? = null
    private var walletNameText: TextView? = null
    private var siSummaryTitleText: TextView? = null
    private var siSummaryTitleLayout: RelativeLayout? = null
    private var verifiedIcon: ImageView? = null
    private var gpayMessageLayout: RelativeLayout? = null
    private var offerTitleText: TextView? = null
    private var offerDetailsText: TextView? = null
    private var footerWalletNameText: TextView? = null
    private var verifyProgressBar: ProgressBar? = null
    private var phoneLabelText: TextView? = null
    private var verifiedText: TextView? = null
    private var walletIcon: ImageView? = null
    private var phoneEditText: EditText? = null
    private var phoneNumberLayout: RelativeLayout? = null
    /**
     * elapsedRealtime of the last accepted pay click, used for the one-second debounce in onClick.
     */
    private var lastClickTime: Long = 0
    private var consentText : TextView? = null
    private var offerAppliedView : TextView? = null
    /**
     * Set only by updateOfferAppliedView from the option's bankCode. While it is null, a pay click
     * with an offer selected marks the offer invalid instead of validating it.
     */
    private var selectedBankCode: String? = null
    /**
     * Scoped to the host activity, so its offer and amount state is shared by everything that asks
     * the same activity for this view model.
     */
    private var offerViewModel: CardPaymentViewModel? = null

    /**
     * Passed to startIntentSenderForResult in requestPhoneHint and matched in onActivityResult to
     * recognise the hint picker's result.
     */
    private val hintRequestCode = 1000
    private var phoneNumber: String = ""
    /**
     * Replaced by the view model's list in onCreateView and given to the first HorizontalAdapter.
     */
    private var offerNames = ArrayList<String>()
    private var offersList: RecyclerView? = null

    /**
     * Must run after both view models are assigned; a null model registers no observers. Every
     * observer uses viewLifecycleOwner, so updates stop when the view is destroyed and start again
     * for a recreated view.
     */
    private fun observeViewModels() {

        // Sets the text without moving the cursor; updatedPhoneNumber below also places the cursor
        // at the end.
        walletViewModel?.phoneNumber?.observe(viewLifecycleOwner, Observer { value -> setPhoneText(this, value) })
        walletViewModel?.walletName?.observe(viewLifecycleOwner, Observer { value -> setWalletName(this, value) })
        walletViewModel?.footerWalletName?.observe(viewLifecycleOwner, Observer { value -> setFooterWalletName(this, value) })
        walletViewModel?.phoneNumberLabel?.observe(viewLifecycleOwner, Observer { value -> setPhoneLabel(this, value) })
        walletViewModel?.isWalletFooterVisible?.observe(viewLifecycleOwner, Observer { value -> setWalletFooterVisible(this, value) })
        walletViewModel?.walletImage?.observe(viewLifecycleOwner, Observer { value -> setWalletImage(this, value) })
        walletViewModel?.phoneInputType?.observe(viewLifecycleOwner, Observer { value -> setPhoneInputType(this, value) })
        walletViewModel?.isPayButtonEnabled?.observe(viewLifecycleOwner, Observer { value -> updatePayButtonAndOffer(this, value) })
        walletViewModel?.isVerifyButtonEnabled?.observe(viewLifecycleOwner, Observer { value -> updateVerifyButtonState(this, value) })
        walletViewModel?.isVerifyProgressVisible?.observe(viewLifecycleOwner, Observer { value -> setVerifyProgressVisible(this, value) })
        walletViewModel?.isVerifiedIconVisible?.observe(viewLifecycleOwner, Observer { value -> setVerifiedIconVisible(this, value) })
        walletViewModel?.isVerifyButtonVisible?.observe(viewLifecycleOwner, Observer { value -> setVerifyButtonVisible(this, value) })
        walletViewModel?.phoneStrokeColor?.observe(viewLifecycleOwner, Observer { value -> updatePhoneStrokeColor(this, value) })
        // Only a true value opens the hint picker; false is ignored.
        walletViewModel?.showPhoneHint?.observe(viewLifecycleOwner, Observer { value -> triggerHintRequest(this, value) })
        walletViewModel?.verifiedText?.observe(viewLifecycleOwner, Observer { value -> setVerifiedText(this, value) })
        walletViewModel?.verifiedTextColor?.observe(viewLifecycleOwner, Observer { value -> setVerifiedTextColor(this, value) })
        walletViewModel?.hideKeyboard?.observe(viewLifecycleOwner, Observer { value -> toggleSoftKeyboard(this, value) })
        walletViewModel?.isVerifiedTextVisible?.observe(viewLifecycleOwner, Observer { value -> setVerifiedTextVisible(this, value) })
        walletViewModel?.isGpayMessageVisible?.observe(viewLifecycleOwner, Observer { value -> setGpayMessageVisible(this, value) })
        walletViewModel?.updatedPhoneNumber?.observe(viewLifecycleOwner, Observer { value -> setPhoneTextAndSelect(this, value) })
        walletViewModel?.phoneMaxLength?.observe(viewLifecycleOwner, Observer { value -> setPhoneMaxLength(this, value) })
        walletViewModel?.isConsentTextVisible?.observe(viewLifecycleOwner, Observer { value-> setConsentTextVisible(this, value) })
        walletViewModel?.consentText?.observe(viewLifecycleOwner, Observer { value -> setConsentText(this, value) })
        walletViewModel?.consentTextColor?.observe(viewLifecycleOwner, Observer { value -> setConsentTextColor(this, value) })
        walletViewModel?.siSummaryTitle?.observe(viewLifecycleOwner, Observer { value -> setSiSummaryTitle(this, value) })
        walletViewModel?.shakeVerifiedText?.observe(viewLifecycleOwner, Observer { value -> shakeVerifiedText(this, value) })
        walletViewModel?.isOffersListVisible?.observe(viewLifecycleOwner, Observer { value -> setOffersListVisible(this, value) })
        // Negative positions are ignored by setPhoneSelection.
        walletViewModel?.phoneCursorPosition?.observe(viewLifecycleOwner, Observer { value -> setPhoneSelection(this, value) })
        // The offer and error observers are bound to the view lifecycle too.
        offerViewModel?.isOfferInfoVisible?.observe(viewLifecycleOwner, Observer { value -> showOfferInfo(this, value) })
        // Any non-null event starts payment with the phone field's current text; the event's
        // content is not read.
        offerViewModel?.proceedToPaymentEvent?.observe(viewLifecycleOwner, Observer { value -> onPhoneSubmitEvent(this, value) })
        offerViewModel?.showOfferAppliedView?.observe(viewLifecycleOwner, Observer { value -> updateOfferAppliedView(this, value) })
        walletViewModel?.showPaymentOptionError?.observe(viewLifecycleOwner, Observer { value -> showPaymentOptionError(this, value) })
    }

    /**
     * Without arguments the method returns early and paymentModel stays null, which onCreateView
     * does not allow.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments ?: return
        paymentModel = args.getParcelable("paymentModel")
    }

    /**
     * Order matters: views are bound first, then the offer view model and amounts are set up, the
     * wallet view model is built from paymentModel, focus is reported, and only then are observers
     * attached and the offers list is built.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(com.payu.ui.R.layout.fragment_wallet, container, false)

        walletNameText = view.findViewById(com.payu.ui.R.id.tvWalletName)
        phoneLabelText = view.findViewById(com.payu.ui.R.id.tvPhoneNumberLabel)
        verifyNumberButton = view.findViewById(com.payu.ui.R.id.tvVerifyNumber)
        verifiedText = view.findViewById(com.payu.ui.R.id.tvVerifiedText)
        offerAppliedView = view.findViewById(com.payu.ui.R.id.tvOfferAppliedView)
        footerWalletNameText = view.findViewById(com.payu.ui.R.id.tvFooterWalletName)
        payButton = view.findViewById(com.payu.ui.R.id.btnPay)
        walletFooterLayout = view.findViewById(com.payu.ui.R.id.llWalletFooter)
        walletIcon = view.findViewById(com.payu.ui.R.id.ivWallet)
        val switchSaveWallet = view.findViewById<SwitchCompat>(com.payu.ui.R.id.switchSaveWallet)
        verifyProgressBar = view.findViewById(com.payu.ui.R.id.pbVerify)
        verifiedIcon = view.findViewById(com.payu.ui.R.id.ivVerified)
        phoneNumberLayout = view.findViewById(com.payu.ui.R.id.rlPhoneNumber)
        phoneEditText = view.findViewById(com.payu.ui.R.id.etPhone)

        // Prefills the merchant-supplied phone. This happens before the text watcher is added, so
        // the prefill is not reported through onPhoneNumberChanged. LiveData observers may
        // overwrite it later.
        phoneEditText?.setText(SdkUiInitializer.apiLayer?.payUPaymentParams?.phone)

        siSummaryTitleText = view.findViewById(com.payu.ui.R.id.tv_si_summary_title)
        val verifyNumberLayout = view.findViewById<RelativeLayout>(com.payu.ui.R.id.rlVerifyNumber)
        siSummaryTitleLayout = view.findViewById(com.payu.ui.R.id.tv_si_summary_title_layout)
        offerTitleText = view.findViewById(com.payu.ui.R.id.tvOfferTitle)
        offerDetailsText = view.findViewById(com.payu.ui.R.id.tvOfferDetails)
        changeOfferButton = view.findViewById(com.payu.ui.R.id.changeOfferButton)
        changeOfferOptionLayout = view.findViewById(com.payu.ui.R.id.changeOfferOption)
        changeOfferButton?.setOnClickListener(this)

        // Focus changes on the phone field go to onFocusChange, which forwards them to the view
        // model.
        phoneEditText?.onFocusChangeListener = this
        verifyNumberButton?.setOnClickListener(this)
        payButton?.setOnClickListener(this)
        gpayMessageLayout = view.findViewById(com.payu.ui.R.id.rlGpayMessage)

        ViewUtils.updateBackgroundColor(requireContext(), payButton, SdkUiInitializer.apiLayer?.config?.primaryColor, com.payu.ui.R.color.one_payu_colorPrimary)
        ViewUtils.updateButtonTextColor(payButton, SdkUiInitializer.apiLayer?.config?.baseTextColor)
        phoneEditText?.addTextChangedListener(PhoneNumberWatcher(this))

        consentText = view.findViewById(R.id.tv_consent_text)

        // The offer view model needs the host activity, so building the view without one throws.
        activity?.let {
            offerViewModel = ViewModelProvider(it).get(CardPaymentViewModel::class.java)
        } ?: kotlin.run {
            throw Exception("Invalid Activity")
        }

        // With no discount amount, or with a cashback offer, only the extra charge and GST are
        // passed. Otherwise the discount is subtracted from the merchant amount, e.g. amount "500"
        // with discount 50.0 gives 450.0, and the amount is flagged as offer-applied. The amount
        // must parse as a number; if it is missing, the payable amount is null.
        if(InternalConfig.offerInfo?.discountDetailsOfOffers?.discount == null || InternalConfig.offerInfo?.offerType == "CASHBACK")
        {
            offerViewModel?.updateAmountDetails(
                additionalCharge = paymentModel?.paymentOption?.additionalCharge,
                gst = paymentModel?.paymentOption?.gst)
        }
        else
        {
            val payableAmount =
                SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.toDouble()?.minus(
                    InternalConfig.offerInfo?.discountDetailsOfOffers?.discount!!
                )
            offerViewModel?.updateAmountDetails(payableAmount,
                paymentModel?.paymentOption?.additionalCharge,paymentModel?.paymentOption?.gst,
                isOfferApplied = true)
        }

        // ViewModelFactory gets the payment model under the paymentModel key; !! requires onCreate
        // to have found it.
        val dataMap = HashMap<String, Any>()
        dataMap["paymentModel"] = paymentModel!!

        // The wallet view model is created only while the activity is alive. Otherwise it stays
        // null, and the observers, hint picker and payment calls are skipped.
        activity?.let {
            if (!it.isFinishing && !it.isDestroyed) {
                walletViewModel = ViewModelProvider(this, ViewModelFactory(it.application, dataMap)).get(
                    WalletViewModel::class.java)
            }
        }
        // The screen name is "L3 " followed by the payment type; the pay click uses the same label
        // for analytics.
        offerViewModel?.updateScreenName("L3 " + paymentModel?.paymentOption?.paymentType)
        phoneEditText?.requestFocus()
        // Focus is reported to the view model directly, whether or not the focus listener fires
        // for this request.
        walletViewModel?.onPhoneFocusChanged(true)
        observeViewModels()
        // The offers list starts hidden with the view model's first names. setOffersListVisible
        // later swaps in a new adapter built from updatedOfferNames.
        walletViewModel?.let {
            offerNames = it.offerNames
            offersList = view.findViewById<RecyclerView>(R.id.list)
            offersList?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            offersList?.adapter = HorizontalAdapter(offerNames, it)
            offersList?.visibility = View.GONE
        }

        return view
    }

    /**
     * Does nothing when there is no view model, a picker is already pending (skipPhoneHint true),
     * or the fragment is detached. Otherwise it builds a phone-number hint request and launches
     * the picker through the fragment, so the result comes back to onActivityResult with
     * hintRequestCode.
     */
    private fun requestPhoneHint() {
        walletViewModel ?: return

        if (walletViewModel!!.skipPhoneHint)
            return

        val context = context ?: return

        val intentSender: IntentSender?
        val hintRequest = HintRequest.Builder()
                .setPhoneNumberIdentifierSupported(true)
                .build()
        val credentialsApi = Credentials.getClient(context,
                CredentialsOptions.Builder().forceEnableSaveDialog().build())
        val intent = credentialsApi.getHintPickerIntent(hintRequest)
        try {
            intentSender = intent.intentSender
            startIntentSenderForResult(intentSender, hintRequestCode, null, 0, 0, 0,null)
            // Set only after a successful launch, so repeated showPhoneHint events do not stack
            // pickers. If sending fails, the flag stays unchanged and the error is only printed.
            walletViewModel?.skipPhoneHint = true
        } catch (ex: IntentSender.SendIntentException) {
            ex.printStackTrace()
        }
    }

    /**
     * Any result for the hint request clears skipPhoneHint, so a later showPhoneHint can open the
     * picker again. Cancel or missing data resets isHintSelected and posts false to hideKeyboard,
     * which toggleSoftKeyboard maps to showing the keyboard.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == hintRequestCode) {
            walletViewModel?.skipPhoneHint = false

            if (resultCode == Activity.RESULT_OK && data != null) {
                val credential = data.getParcelableExtra<Credential>(Credential.EXTRA_KEY)

                // The credential's id holds the chosen phone number. An empty id is ignored;
                // return inside the inline run exits onActivityResult itself.
                credential?.run {
                    if(id.isEmpty()) return

                    walletViewModel?: return
                    walletViewModel!!.onPhoneHintSelected(id)
                }
            } else {
                walletViewModel?.isHintSelected = false
                walletViewModel?.hideKeyboard?.setValue(false)
            }
        }
    }

    override fun onClick(v: View?) {

        when (v?.id) {

            R.id.changeOfferButton -> {
                // The change-offer click is forwarded only when the shared click handler allows
                // it.
                if (MultipleClickHandler.isSafeOnClickListener()) {
                    offerViewModel?.onChangeOfferClicked()
                }

            }

            R.id.tvVerifyNumber -> {
                phoneNumberLayout?.requestFocus()

                val context = context!!
                // When offline, the method shows the snackbar, registers the network receiver and
                // skips verification; when online, any old snackbar is dismissed first.
                if (!ViewUtils.isInternetAvailable(context)) {
                    showNoInternetMessage()
                    return
                }

                ViewUtils.dismissSnackBar()
                walletViewModel?.verifyPhoneNumber(phoneEditText?.text.toString())
            }

            R.id.btnPay -> {
                // Debounce in milliseconds: if the last accepted click was at 10,000, a click at
                // 10,600 is dropped and does not move lastClickTime, while a click at 11,000 is
                // accepted and becomes the new reference.
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                    return
                }
                lastClickTime = SystemClock.elapsedRealtime()
                val context = context!!

                if (!ViewUtils.isInternetAvailable(context)) {
                    showNoInternetMessage()
                    return
                }

                ViewUtils.dismissSnackBar()

                // Analytics are logged only when the view model and its payment option exist and
                // the activity is not finishing.
                if (walletViewModel != null) {
                    if (walletViewModel!!.paymentOption != null) {
                        activity?.let {
                            if (!it.isFinishing) {
                                AnalyticsUtils.logMakePaymentEvent(it.applicationContext,
                                    walletViewModel!!.paymentOption!!, "L3 " + walletViewModel!!.paymentOption!!.paymentType,
                                    "New VPA")
                            }
                        }
                    }
                }

                // With an offer selected, validation is requested only when the bank code is
                // known, the offer is available for that bank and payment type, and the type is
                // not UPI. The call is asynchronous and payment continues in
                // onValidateOfferResponse. In every other case the offer is marked invalid and no
                // payment starts.
                if (Utils.isOfferSelected()) {
                    if (selectedBankCode != null &&
                        paymentModel?.paymentOption?.paymentType?.let { Utils.isOfferAvailable(selectedBankCode as String, it) } == true &&
                        paymentModel?.paymentOption?.paymentType != PaymentType.UPI)
                    {
                        // A missing offer category or api layer ends the click without any
                        // feedback.
                        val categoryOfOffer = paymentModel?.paymentOption?.paymentType?.let {
                            Utils.getCategoryForOffer(it.name) } ?: return
                        val apiLayer = SdkUiInitializer.apiLayer ?: return
                        apiLayer.validateOfferDetails(categoryOfOffer, null, selectedBankCode, null, this)
                    }
                    else {
                        offerViewModel?.updateOfferValidity(false)
                    }
                }
                else{
                    // With no offer selected, payment starts at once with the phone field's text.
                    walletViewModel?.makePayment(phoneEditText?.text.toString())
                }
            }
        }
    }

    /**
     * Only the phone field is handled; focus events from other views are ignored.
     */
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        when (v?.id) {
            R.id.etPhone -> {
                walletViewModel?.onPhoneFocusChanged(hasFocus)
            }
        }
    }

    /**
     * Requires an attached fragment, since context and activity are dereferenced with !!. The
     * receiver is registered with the application context before the offline snackbar is shown.
     */
    private fun showNoInternetMessage() {
        NetworkManager.registerReceiver(context!!.applicationContext)
        ViewUtils.showSnackBar(context!!.resources.getString(com.payu.ui.R.string.payu_no_internet_connection),
                com.payu.ui.R.drawable.payu_no_internet, activity!!)
    }

    /**
     * A null response or isValid true goes on to payment. isValid false is passed to
     * updateOfferValidity. A response whose isValid is null does nothing.
     */
    override fun onValidateOfferResponse(validateOfferInfo: ValidateOfferInfo?) {
        if(validateOfferInfo== null || validateOfferInfo.isValid == true) {
            walletViewModel?.makePayment(phoneEditText?.text.toString())
        }
        else if (validateOfferInfo.isValid != null) {
            offerViewModel?.updateOfferValidity(validateOfferInfo.isValid!!)
        }
    }

    /** Hands the typed phone number (or UPI id) to the view model. */
    class PhoneNumberWatcher(private val fragment: WalletFragment) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        /**
         * Also fires for text set by the observers, so programmatic changes such as a selected
         * hint are reported back to the view model too.
         */
        override fun afterTextChanged(s: Editable?) {
            fragment.walletViewModel?.onPhoneNumberChanged(s.toString())
        }
    }

    /**
     * The setters take the fragment explicitly instead of capturing it, and most use ?. so a view
     * that was not found is skipped. Setters that use !! need the view or context to be present.
     */
    companion object {

        private fun setPhoneText(fragment: WalletFragment, value: String?) {
            fragment.phoneEditText?.setText(value)
        }

        private fun setWalletName(fragment: WalletFragment, value: String?) {
            fragment.walletNameText?.text = value
        }

        private fun setFooterWalletName(fragment: WalletFragment, value: String?) {
            fragment.footerWalletNameText?.text = value
        }

        private fun setPhoneLabel(fragment: WalletFragment, value: String?) {
            fragment.phoneLabelText?.text = value
        }

        private fun setWalletFooterVisible(fragment: WalletFragment, value: Boolean) {
            fragment.walletFooterLayout?.visibility = if (value) View.VISIBLE else View.GONE
        }

        private fun setWalletImage(fragment: WalletFragment, value: ImageDetails) {
            ImageViewUtils.setImage(fragment.walletIcon, value)
        }

        private fun setPhoneInputType(fragment: WalletFragment, value: Int) {
            fragment.phoneEditText?.inputType = value
        }

        /**
         * One flag drives both the pay button's enabled state and the offer badge's text and
         * background. The badge's visibility is set separately by updateOfferAppliedView.
         */
        private fun updatePayButtonAndOffer(fragment: WalletFragment, value: Boolean) {
            if(value)
            {
                ViewUtils.enableView(fragment.payButton)
            }
            else
            {
                ViewUtils.disableView(fragment.payButton)
            }
            if(value){
                fragment.offerAppliedView?.text = fragment.context?.getString(R.string.payu_offer_applied)
                fragment.offerAppliedView?.background = fragment.resources.getDrawable(R.drawable.payu_rounded_corner_image_36b37e)
            }
            else
            {
                fragment.offerAppliedView?.text = fragment.context?.getString(R.string.payu_offer)
                fragment.offerAppliedView?.background = fragment.resources.getDrawable(R.drawable.payu_rounded_corner_image_black)
            }
        }

        /**
         * When enabled, the button uses the configured primary color, falling back to the SDK's
         * primary color resource. When disabled, it uses a fixed color resource.
         */
        private fun updateVerifyButtonState(fragment: WalletFragment, value: Boolean) {
            if (value) {
                fragment.verifyNumberButton?.isEnabled = true
                ViewUtils.updateTextColor(fragment.requireContext(), fragment.verifyNumberButton,SdkUiInitializer.apiLayer?.config?.primaryColor, com.payu.ui.R.color.one_payu_colorPrimary)
            } else {
                fragment.verifyNumberButton?.isEnabled = false
                fragment.verifyNumberButton?: return
                fragment.verifyNumberButton!!.setTextColor(ContextCompat.getColor(
                    fragment.context!!,
                    R.color.payu_color_8f9dbd
                ))
            }
        }

        private fun setVerifyProgressVisible(fragment: WalletFragment, value: Boolean) {
            if (value) {
                fragment.verifyProgressBar?.visibility = View.VISIBLE
                // The progress bar is tinted only when a non-empty primary color is configured;
                // otherwise it keeps its default tint.
                if (SdkUiInitializer.apiLayer?.config?.primaryColor != null && SdkUiInitializer.apiLayer?.config?.primaryColor.isNullOrEmpty().not())
                    ViewUtils.changeProgressBarColor(fragment.verifyProgressBar, SdkUiInitializer.apiLayer?.config?.primaryColor)
            } else {
                fragment.verifyProgressBar?.visibility = View.GONE
            }
        }

        private fun setVerifiedIconVisible(fragment: WalletFragment, value: Boolean) {
            fragment.verifiedIcon?.visibility = if (value) View.VISIBLE else View.GONE
        }

        private fun setVerifyButtonVisible(fragment: WalletFragment, value: Boolean) {
            fragment.verifyNumberButton?.visibility = if (value) View.VISIBLE else View.GONE
        }

        /**
         * Any String value selects the configured primary color, and the string itself is not
         * used. Any other value is cast to an Int color, so a null or non-Int value makes the cast
         * throw.
         */
        private fun updatePhoneStrokeColor(fragment: WalletFragment, value: Any?) {
            if (value is String) {
                ViewUtils.updateStrokeColor(fragment.requireActivity(),fragment.phoneNumberLayout,SdkUiInitializer.apiLayer?.config?.primaryColor,com.payu.ui.R.color.one_payu_colorPrimary)
            } else {
                ViewUtils.updateStrokeColor(fragment.requireContext(),
                        fragment.phoneNumberLayout, value as Int)
            }
        }

        private fun triggerHintRequest(fragment: WalletFragment, value: Boolean) {
            if (value) {
                fragment.requestPhoneHint()
            }
        }

        private fun setVerifiedText(fragment: WalletFragment, value: String?) {
            fragment.verifiedText?.text = value
        }

        /**
         * The value is a color resource id resolved through the fragment's context, not a color
         * value.
         */
        private fun setVerifiedTextColor(fragment: WalletFragment, value: Int) {
            fragment.verifiedText?:return
            fragment.verifiedText!!.setTextColor(ContextCompat.getColor(
                fragment.context!!,
                value
            ))
        }

        /**
         * true hides the keyboard using the phone field's window token; false shows it.
         */
        private fun toggleSoftKeyboard(fragment: WalletFragment, value: Boolean) {
            if (value) {
                ViewUtils.hideSoftKeyboardFromToken(fragment.activity!!,fragment.phoneEditText)
            } else {
                ViewUtils.showSoftKeyboard(fragment.activity!!)
            }
        }

        private fun setVerifiedTextVisible(fragment: WalletFragment, value: Boolean) {
            fragment.verifiedText?.visibility = if (value) View.VISIBLE else View.GONE
        }

        private fun setGpayMessageVisible(fragment: WalletFragment, value: Boolean) {
            fragment.gpayMessageLayout?.visibility = if (value) View.VISIBLE else View.GONE
        }

        /**
         * The cursor moves to the end, e.g. a 10-character value puts it at position 10.
         */
        private fun setPhoneTextAndSelect(fragment: WalletFragment, value: String) {
            fragment.phoneEditText?.setText(value)
            fragment.phoneEditText?.setSelection(value.length)
        }

        /**
         * Replaces every existing input filter with a single length filter; e.g. 10 caps input at
         * 10 characters.
         */
        private fun setPhoneMaxLength(fragment: WalletFragment, value: Int) {
            fragment.phoneEditText?:return
            fragment.phoneEditText!!.filters = arrayOf<InputFilter>(
                InputFilter.LengthFilter(
                    value
                )
            )
        }

        private fun setConsentTextVisible(fragment: WalletFragment, value: Boolean)
        {
            fragment.consentText?.visibility = if(value) View.VISIBLE else View.GONE
        }

        /**
         * This also sets visibility, so this setter and setConsentTextVisible can override each
         * other depending on which observer fires last.
         */
        private fun setConsentText(fragment: WalletFragment, value: String?)
        {
            if(value.isNullOrEmpty().not()) {
                fragment.consentText?.visibility = View.VISIBLE
                fragment.consentText?.text = value
            }
            else{
                fragment.consentText?.visibility = View.GONE
            }
        }

        private fun setConsentTextColor(fragment: WalletFragment, value: Int) {
            fragment.consentText?:return
            fragment.consentText!!.setTextColor(ContextCompat.getColor(
                fragment.context!!,
                value
            ))
        }

        /**
         * A null or empty title leaves the layout as it is; this setter never hides it.
         */
        private fun setSiSummaryTitle(fragment: WalletFragment, value: String?) {
            if (value?.isNotEmpty() == true) {
                fragment.siSummaryTitleLayout?.visibility = View.VISIBLE
                fragment.siSummaryTitleText?.text = value
            }
        }

        private fun shakeVerifiedText(fragment: WalletFragment, value: Boolean) {
            if (value) {
                // Requires verifiedText to be bound; it is dereferenced with !!.
                ViewUtils.shakeAnimationInView(fragment.verifiedText!!)
            }
        }

        /**
         * Each show builds a fresh adapter from updatedOfferNames, so the list reflects the latest
         * names. It requires a non-null wallet view model.
         */
        private fun setOffersListVisible(fragment: WalletFragment, value: Boolean) {
            if (value) {
                fragment.offersList?.adapter = HorizontalAdapter(
                    fragment.walletViewModel!!.updatedOfferNames, fragment.walletViewModel!!
                )
                fragment.offersList?.visibility = View.VISIBLE
            } else {
                fragment.offersList?.visibility = View.GONE
            }
        }

        private fun setPhoneSelection(fragment: WalletFragment, value: Int) {
            if(value>= 0) {
                fragment.phoneEditText?.setSelection(value)
            }
        }

        /**
         * Reads the offer title and description from InternalConfig when the event arrives, not
         * when the offer was chosen.
         */
        private fun showOfferInfo(fragment: WalletFragment, value: Boolean)
        {
            if(value)
            {
                fragment.changeOfferOptionLayout?.visibility= View.VISIBLE
                fragment.offerTitleText?.text = InternalConfig.offerInfo?.title
                fragment.offerDetailsText?.text = InternalConfig.offerInfo?.description
            }
            else
            {
                fragment.changeOfferOptionLayout?.visibility= View.GONE
            }
        }

        /**
         * Caches the option's bankCode in selectedBankCode for the pay click. The badge appears
         * only when an offer is selected and available for that bank and payment type.
         */
        private fun updateOfferAppliedView(fragment: WalletFragment, value: Boolean)
        {
            if(value) {
                fragment.selectedBankCode = Utils.getValueFromPaymentOption("bankCode", fragment.paymentModel?.paymentOption?.otherParams as? HashMap<String,Any>).toString()
                if(Utils.isOfferSelected() && fragment.paymentModel?.paymentOption?.paymentType?.let {
                        Utils.isOfferAvailable(fragment.selectedBankCode as String, it) } == true
                )
                {
                    fragment.offerAppliedView?.visibility=View.VISIBLE
                }
                else
                {
                    fragment.offerAppliedView?.visibility=View.GONE

                }}
            else
            {
                fragment.offerAppliedView?.visibility=View.GONE
            }
        }

        private fun onPhoneSubmitEvent(fragment: WalletFragment, value: Event<Boolean>?)
        {
            if(value!=null) {
                fragment.walletViewModel?.makePayment(fragment.phoneEditText?.text.toString())
            }
        }
        /**
         * The flag is not read. Because of the != false checks, a null activity state also counts
         * as unavailable, and the snackbar appears only for a live activity that is not finishing.
         */
        private fun showPaymentOptionError(fragment: WalletFragment, value: Boolean)
        {
            if(fragment.activity == null || (fragment.activity?.isDestroyed != false) || (fragment.activity?.isFinishing != false)){
            }else{
                ViewUtils.showSnackBar(fragment.getString(R.string.payment_option_error_message), R.drawable.payu_emi, fragment.activity)
            }
        }
    }
}
