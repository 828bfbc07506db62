/*
 * Collects bank account details for a net-banking payment: account number, holder name, IFSC,
 * account type and verification mode. Every focus, text and click event goes to a
 * NetBankingViewModel. Its LiveData is rendered back here as stroke colors, error and hint text, a
 * progress bar, pay-button state and bottom-sheet requests. An activity-scoped
 * CardPaymentViewModel receives the charges and reports whether the offer row is shown. onCreate
 * reads the payment model from the arguments. onCreateView then binds views, builds both view
 * models and registers observers. Bottom sheets are raised through LiveData, and getInflatedView
 * wires their radio options once they are inflated.
 */
package com.payu.ui.view.fragments

import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.payu.base.models.ImageDetails
import com.payu.base.models.InternalConfig
import com.payu.base.models.PaymentModel
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.managers.NetworkManager
import com.payu.ui.model.utils.ImageViewUtils
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.model.widgets.RoundedCornerBottomSheet
import com.payu.ui.viewmodel.CardPaymentViewModel
import com.payu.ui.viewmodel.NetBankingViewModel
import com.payu.ui.viewmodel.ViewModelFactory

/**
 * The fragment is itself the focus, click, text-watcher and bottom-sheet listener for every field.
 * Each callback works out which widget fired by view id, by current focus or by sheet tag.
 */
class AddNetBankingDetailsFragment : Fragment(), View.OnFocusChangeListener, View.OnClickListener,
    RoundedCornerBottomSheet.OnBottomSheetListener, TextWatcher {

    /**
     * Filled only from the "paymentModel" argument. onCreateView dereferences it with !!, so the
     * fragment must be created with that argument.
     */
    private var paymentModel: PaymentModel? = null

    /**
     * View references are bound once in onCreateView and are all nullable. Every later access goes
     * through ?. or !!.
     */
    private var accountNumberInput: EditText? = null
    private var accountHolderNameInput: EditText? = null
    private var accountTypeInput: EditText? = null
    private var verificationModeInput: EditText? = null
    private var ifscInput: EditText? = null
    /**
     * One text view serves both the IFSC error, shown by showIfscError, and the IFSC hint, shown
     * by showIfscHint. Whichever was set last is displayed.
     */
    private var ifscError: TextView? = null
    private var progressBar: ProgressBar? = null
    private var offerTitle: TextView? = null
    private var offerDetails: TextView? = null
    private var changeOfferButton: TextView? = null
    private var changeOfferOption: RelativeLayout? = null

    private var bankImage: ImageView? = null
    private var payButton: Button? = null
    private var consentText: TextView? = null
    private var accountNumberMinLengthError: TextView? = null
    private var accountNumberLayout: RelativeLayout? = null
    private var accountHolderNameLayout: RelativeLayout? = null
    private var ifscLayout: RelativeLayout? = null
    private var accountTypeLayout: RelativeLayout? = null
    private var verificationModeContainer: RelativeLayout? = null
    private var verificationModeOptions: LinearLayout? = null
    private var accountNumberLabel: TextView? = null
    private var siSummaryTitle: TextView? = null
    private var siSummaryTitleLayout: RelativeLayout? = null

    /**
     * Scoped to this fragment and built through ViewModelFactory with the payment model. It owns
     * validation and all field state.
     */
    private var viewModel: NetBankingViewModel? = null
    /**
     * Scoped to the host activity, so its charge and offer state is shared with whatever else uses
     * that activity's CardPaymentViewModel.
     */
    private var sharedViewModel: CardPaymentViewModel? = null
    /**
     * Holds only the most recently shown sheet. That is the one dismissBottomSheet closes.
     */
    private var bottomSheet: RoundedCornerBottomSheet? = null

    /**
     * Both are written by onAccountTypeSelected. The id is used to re-check the same radio button
     * when the sheet reopens. The label is what submitDetails receives, through !!, so pay must
     * not run before a type is chosen.
     */
    private var selectedAccountTypeId: Int? = null
    private var selectedAccountType: String? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The elvis return only leaves onCreate early when there are no arguments; paymentModel
        // then stays null.
        arguments?.let {
            paymentModel = it.getParcelable("paymentModel")
        } ?: return
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View? =
            inflater.inflate(R.layout.add_net_banking_details_layout, container, false)

        accountNumberInput = view?.findViewById(R.id.et_account_number)
        accountHolderNameInput = view?.findViewById(R.id.et_account_holder_name)
        // Text is upper-cased and capped at 11 characters as it is typed, so "abcd0123456z" is
        // kept as "ABCD0123456". Assigning filters replaces any filters the layout set on this
        // field.
        ifscInput = view?.findViewById<EditText>(R.id.etIfsc)?.apply {
            filters = arrayOf(
                InputFilter.AllCaps(),
                InputFilter.LengthFilter(11)
            )
        }
        ifscError = view?.findViewById(R.id.tvIfscError)
        progressBar = view?.findViewById(R.id.pbfetchIfsc)
        accountTypeInput = view?.findViewById(R.id.et_account_type)
        bankImage = view?.findViewById(R.id.iv_bank_image)
        accountNumberLayout = view?.findViewById(R.id.rlAccountNumber)
        payButton = view?.findViewById(R.id.btnPay)
        consentText = view?.findViewById(R.id.tv_consent_text)
        accountNumberMinLengthError = view?.findViewById(R.id.tvAccountNumberMinLengthError)
        accountHolderNameLayout = view?.findViewById(R.id.rlAccountHolderName)
        ifscLayout = view?.findViewById(R.id.rlIfsc)
        accountTypeLayout = view?.findViewById(R.id.rlAccountType)
        accountNumberLabel = view?.findViewById(R.id.tvAccountNumberLabel)
        verificationModeContainer = view?.findViewById(R.id.rlVerificationMode)
        verificationModeOptions = view?.findViewById(R.id.llVerificationMode)
        verificationModeInput = view?.findViewById(R.id.et_verification_mode)
        siSummaryTitle = view?.findViewById(R.id.tv_si_summary_title)
        siSummaryTitleLayout = view?.findViewById(R.id.tv_si_summary_title_layout)
        offerTitle = view?.findViewById(R.id.tvOfferTitle)
        offerDetails = view?.findViewById(R.id.tvOfferDetails)
        changeOfferButton = view?.findViewById(R.id.changeOfferButton)
        changeOfferOption = view?.findViewById(R.id.changeOfferOption)

        changeOfferButton?.setOnClickListener(this)
        // Pay starts disabled and is only enabled when payButtonEnabledData emits true.
        ViewUtils.disableView(payButton)
        accountNumberInput?.onFocusChangeListener = this
        accountHolderNameInput?.onFocusChangeListener = this
        ifscInput?.onFocusChangeListener = this
        accountTypeInput?.setOnClickListener(this)
        verificationModeInput?.setOnClickListener(this)
        accountNumberInput?.addTextChangedListener(this)
        accountHolderNameInput?.addTextChangedListener(this)
        ifscInput?.addTextChangedListener(this)
        accountTypeInput?.addTextChangedListener(this)
        payButton?.setOnClickListener(this)
        ViewUtils.updateBackgroundColor(
            requireContext(),
            payButton,
            SdkUiInitializer.apiLayer?.config?.primaryColor,
            R.color.one_payu_colorPrimary
        )
        ViewUtils.updateButtonTextColor(
            payButton,
            SdkUiInitializer.apiLayer?.config?.baseTextColor
        )

        // paymentModel!! throws here if the fragment was created without the "paymentModel"
        // argument.
        val extras: HashMap<String, Any> = HashMap()
        extras["paymentModel"] = paymentModel!!

        // View models are created only while the activity is alive. Otherwise viewModel stays
        // null, and every viewModel?. call in this class does nothing.
        activity?.takeIf { !it.isFinishing && !it.isDestroyed }?.let {
            val viewModelFactory = ViewModelFactory(it.application, extras)
            viewModel = ViewModelProvider(
                this@AddNetBankingDetailsFragment,
                viewModelFactory
            ).get(NetBankingViewModel::class.java)

            sharedViewModel = activity?.let{activity ->
                ViewModelProvider(activity).get(CardPaymentViewModel::class.java)
            } ?: throw Exception("Invalid Activity")
            val offerInfo = InternalConfig.offerInfo

            if (offerInfo?.discountDetailsOfOffers?.discount != null) {
                val payUAmount =
                    SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.toDouble()?.minus(
                        InternalConfig.offerInfo?.discountDetailsOfOffers?.discount!!
                    )

                sharedViewModel?.updateCharges(
                    payUAmount,
                    paymentModel?.paymentOption?.additionalCharge,
                    paymentModel?.paymentOption?.gst,
                    Utils.isEnachPayment(paymentModel?.paymentOption?.paymentType)
                )
            } else {
                // Without an offer discount the amount is left to the view model's default
                sharedViewModel?.updateCharges(
                    additionalCharge = paymentModel?.paymentOption?.additionalCharge,
                    gst = paymentModel?.paymentOption?.gst,
                    isEnachPayment = Utils.isEnachPayment(paymentModel?.paymentOption?.paymentType)
                )
            }

        }

        // Observers are registered before the account number field takes focus and the view model
        // is told of it. The strokes and keyboard state that result are then rendered.
        observeViewModel()
        accountNumberInput?.requestFocus()
        viewModel?.onAccountNumberFocusChanged(true)

        return view
    }

    /**
     * Each LiveData of the view model is routed to exactly one private render method below. Must
     * run after viewModel and sharedViewModel are assigned, or nothing is observed.
     */
    fun observeViewModel() {
        viewModel?.bankImageData?.observe(viewLifecycleOwner) {
            setBankImage(it)
        }
        viewModel?.keyboardVisibleData?.observe(viewLifecycleOwner) {
            applyKeyboardVisibility(it)
        }
        viewModel?.accountNumberStrokeData?.observe(viewLifecycleOwner) {
            updateAccountNumberStroke(it)
        }
        viewModel?.verificationModeSheetData?.observe(viewLifecycleOwner) {
            onVerificationModeSheetRequested(it)
        }
        viewModel?.accountTypeSheetData?.observe(viewLifecycleOwner) {
            onAccountTypeSheetRequested(it)
        }
        viewModel?.payButtonEnabledData?.observe(viewLifecycleOwner) {
            setPayButtonEnabled(it)
        }
        viewModel?.dismissSheetData?.observe(viewLifecycleOwner) {
            dismissBottomSheet(it)
        }
        viewModel?.consentTextVisibleData?.observe(viewLifecycleOwner) {
            setConsentTextVisibility(it)
        }
        viewModel?.minLengthErrorData?.observe(viewLifecycleOwner) {
            setMinLengthErrorVisibility(it)
        }
        viewModel?.accountHolderStrokeData?.observe(viewLifecycleOwner) {
            updateAccountHolderNameStroke(it)
        }
        viewModel?.ifscStrokeData?.observe(viewLifecycleOwner) {
            updateIfscStroke(it)
        }
        viewModel?.accountTypeStrokeData?.observe(viewLifecycleOwner) {
            updateAccountTypeStroke(it)
        }
        viewModel?.verificationStrokeData?.observe(viewLifecycleOwner) {
            updateVerificationModeStroke(it)
        }
        viewModel?.progressData?.observe(viewLifecycleOwner) {
            updateProgressBar(it)
        }
        viewModel?.ifscErrorData?.observe(viewLifecycleOwner) {
            showIfscError(it)
        }
        viewModel?.ifscHintData?.observe(viewLifecycleOwner) {
            showIfscHint(it)
        }
        viewModel?.accountNumberLabelData?.observe(viewLifecycleOwner) {
            setAccountNumberLabel(it)
        }
        viewModel?.siSummaryData?.observe(viewLifecycleOwner) {
            setSiSummary(it)
        }
        viewModel?.verificationModeTextData?.observe(viewLifecycleOwner) {
            setVerificationModeText(it)
        }
        viewModel?.verificationModeVisibleData?.observe(viewLifecycleOwner) {
            setVerificationModeVisibility(it)
        }
        // Both models are observed with the view lifecycle, so a view made again (back from the
        // back stack) does not add to the observers of the one before.
        sharedViewModel?.offerVisibleData?.observe(viewLifecycleOwner) {
            updateOfferVisibility(it)
        }

    }

    /**
     * Any focus change first marks both bottom sheets as closed in the view model, before the
     * focused field is handled.
     */
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        viewModel?.setAccountTypeSheetOpen(false)
        viewModel?.setVerificationSheetOpen(false)
        when (v?.id) {
            // Account number logic lives in the view model. It receives the focus flag and the
            // current text together, so it can re-validate on blur.
            R.id.et_account_number -> {
                viewModel?.onAccountNumberFocusChanged(hasFocus)
                viewModel?.onAccountNumberChanged(
                    accountNumberInput?.text?.toString(),
                    hasFocus
                )
            }

            // On focus, the keyboard is shown and the stroke takes the primary color. On blur, the
            // stroke takes one of two color resources depending on accountHolderNameValid; the
            // invalid case uses the same resource as the IFSC error text.
            R.id.et_account_holder_name -> {
                if (hasFocus) {
                    viewModel?.keyboardVisibleData?.value = true
                    // Pushing the primary-color String only selects the branch in
                    // updateAccountHolderNameStroke. That method re-reads the color from config
                    // instead of using the pushed value.
                    if (SdkUiInitializer.apiLayer?.config?.primaryColor.isNullOrEmpty())
                        viewModel?.accountHolderStrokeData?.value =
                            R.color.one_payu_colorPrimary
                    else
                        viewModel?.accountHolderStrokeData?.value =
                            SdkUiInitializer.apiLayer?.config?.primaryColor
                } else {
                    viewModel?.keyboardVisibleData?.value = false
                    if (viewModel?.accountHolderNameValid == true)
                        viewModel?.accountHolderStrokeData?.value =
                            R.color.payu_color_338f9dbd
                    else
                        viewModel?.accountHolderStrokeData?.value =
                            R.color.payu_color_de350b
                }
            }

            // On focus, an earlier error is cleared only while the IFSC is not yet valid; a null
            // error hides the shared text view. On blur, an invalid IFSC shows the invalid-code
            // string and the error stroke.
            R.id.etIfsc -> {
                if (hasFocus) {
                    if (viewModel?.ifscValid != true) {
                        viewModel?.ifscErrorData?.value = null
                    }
                    if (SdkUiInitializer.apiLayer?.config?.primaryColor.isNullOrEmpty())
                        viewModel?.ifscStrokeData?.value =
                            R.color.one_payu_colorPrimary
                    else
                        viewModel?.ifscStrokeData?.value =
                            SdkUiInitializer.apiLayer?.config?.primaryColor
                } else {
                    if (viewModel?.ifscValid == true)
                        viewModel?.ifscStrokeData?.value =
                            R.color.payu_color_338f9dbd
                    else {
                        viewModel?.ifscErrorData?.value =
                            viewModel?.application?.getString(R.string.payu_invalid_ifsc_code)
                        viewModel?.ifscStrokeData?.value =
                            R.color.payu_color_de350b
                    }
                }
            }
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        //NO OP
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        //NO OP
    }

    /**
     * One watcher serves four fields. The field being edited is found by which input has focus,
     * not from the Editable. Text set into a field without focus, such as the account type set
     * from the sheet, reaches only onInputUpdated.
     */
    override fun afterTextChanged(s: Editable?) {
        if (accountNumberInput!!.hasFocus()) {
            viewModel?.onAccountNumberChanged(
                accountNumberInput?.text?.toString(),
                accountNumberInput!!.hasFocus()
            )
        } else if (ifscInput!!.hasFocus()) {
            viewModel?.onIfscChanged(ifscInput?.text.toString())
        } else if (accountHolderNameInput!!.hasFocus()) {
            viewModel?.onAccountHolderChanged(accountHolderNameInput?.text?.toString())
        }
        // Runs after every text change, whichever field changed, so the view model can recompute
        // overall form state.
        viewModel?.onInputUpdated()
    }

    private fun setBankImage(details: ImageDetails?) {
        ImageViewUtils.setImage(bankImage, details)
    }

    private fun applyKeyboardVisibility(isVisible: Boolean) {
        if (isVisible)
            ViewUtils.showSoftKeyboard(activity!!)
        else
            ViewUtils.hideSoftKeyboard(activity!!)
    }

    /**
     * The tag must equal the string getInflatedView compares against. Any other tag is treated
     * there as the account type sheet.
     */
    private fun onVerificationModeSheetRequested(layout: Int) {
        showBottomSheet(layout, "VerificationMode_Bottom_Sheet_Tag")

    }

    private fun onAccountTypeSheetRequested(layout: Int) {
        showBottomSheet(layout, "AccountType_Bottom_Sheet_Tag")
    }

    // A String value means the configured primary color, otherwise a color resource id
    private fun updateAccountNumberStroke(data: Any?) {
        if (data is String)
            ViewUtils.updateStrokeColor(
                requireActivity(), accountNumberLayout,
                SdkUiInitializer.apiLayer?.config?.primaryColor,
                R.color.one_payu_colorPrimary
            )
        else
            ViewUtils.updateStrokeColor(
                requireContext(),
                accountNumberLayout,
                data as Int
            )
    }

    private fun setPayButtonEnabled(enabled: Boolean) {
        if (enabled)
            ViewUtils.enableView(payButton)
        else
            ViewUtils.disableView(payButton)
    }

    private fun dismissBottomSheet(dismiss: Boolean) {
        if (dismiss) {
            bottomSheet?.dismiss()
        }
    }

    private fun setConsentTextVisibility(visible: Boolean) {
        if (visible) {
            consentText?.visibility = View.VISIBLE
        } else {
            consentText?.visibility = View.GONE
        }
    }

    private fun setMinLengthErrorVisibility(visible: Boolean) {
        if (visible) {
            accountNumberMinLengthError?.visibility = View.VISIBLE
        } else {
            accountNumberMinLengthError?.visibility = View.GONE
        }
    }

    /**
     * Same convention as the account number stroke: a String selects the configured primary color,
     * and anything else is cast to a color resource id.
     */
    private fun updateAccountHolderNameStroke(data: Any?) {
        if (data is String)
            ViewUtils.updateStrokeColor(
                requireActivity(), accountHolderNameLayout,
                SdkUiInitializer.apiLayer?.config?.primaryColor,
                R.color.one_payu_colorPrimary
            )
        else
            ViewUtils.updateStrokeColor(
                requireContext(),
                accountHolderNameLayout,
                data as Int
            )
    }

    /**
     * Same String-or-resource-id convention as the other stroke methods, applied to the IFSC
     * container.
     */
    private fun updateIfscStroke(data: Any?) {
        if (data is String)
            ViewUtils.updateStrokeColor(
                requireActivity(), ifscLayout,
                SdkUiInitializer.apiLayer?.config?.primaryColor,
                R.color.one_payu_colorPrimary
            )
        else
            ViewUtils.updateStrokeColor(requireContext(), ifscLayout, data as Int)
    }

    /**
     * Same String-or-resource-id convention, applied to the account type container.
     */
    private fun updateAccountTypeStroke(data: Any?) {
        if (data is String)
            ViewUtils.updateStrokeColor(
                requireActivity(), accountTypeLayout,
                SdkUiInitializer.apiLayer?.config?.primaryColor,
                R.color.one_payu_colorPrimary
            )
        else
            ViewUtils.updateStrokeColor(requireContext(), accountTypeLayout, data as Int)
    }

    /**
     * Same String-or-resource-id convention, applied to the verification mode container.
     */
    private fun updateVerificationModeStroke(data: Any?) {
        if (data is String)
            ViewUtils.updateStrokeColor(
                requireActivity(), verificationModeContainer,
                SdkUiInitializer.apiLayer?.config?.primaryColor,
                R.color.one_payu_colorPrimary
            )
        else
            ViewUtils.updateStrokeColor(
                requireContext(),
                verificationModeContainer,
                data as Int
            )
    }

    /**
     * The progress bar is tinted only when a primary color is configured; otherwise it keeps its
     * layout color.
     */
    private fun updateProgressBar(isVisible: Boolean) {
        if (isVisible) {
            progressBar?.visibility = View.VISIBLE
            if (!SdkUiInitializer.apiLayer?.config?.primaryColor.isNullOrEmpty())
                ViewUtils.changeProgressBarColor(
                    progressBar,
                    SdkUiInitializer.apiLayer?.config?.primaryColor
                )
        } else {
            progressBar?.visibility = View.GONE
        }
    }

    /**
     * A null error hides the shared IFSC text view. Non-null text is shown in the error color
     * resource.
     */
    private fun showIfscError(error: String?) {
        if (error != null) {
            ifscError?.text = error
            ifscError?.setTextColor(
                ContextCompat.getColor(
                    context!!, R.color.payu_color_de350b
                )
            )
            ifscError?.visibility = View.VISIBLE
        } else {
            ifscError?.visibility = View.GONE
        }
    }

    /**
     * Reuses the IFSC error view in the primary color, or the default resource. The view is made
     * visible even when the hint is null, in which case it shows empty text.
     */
    private fun showIfscHint(hint: String?) {
        ifscError?.text = hint
        ViewUtils.updateTextColor(
            requireContext(),
            ifscError,
            SdkUiInitializer.apiLayer?.config?.primaryColor,
            R.color.payu_color_0065ff
        )
        ifscError?.visibility = View.VISIBLE
    }

    private fun setAccountNumberLabel(label: String?) {
        accountNumberLabel?.text = label
    }

    /**
     * Only ever shows the summary. Null or empty input leaves the layout's visibility as it
     * already was.
     */
    private fun setSiSummary(summary: String?) {
        if (summary?.isNotEmpty() == true) {
            siSummaryTitleLayout?.visibility = View.VISIBLE
            siSummaryTitle?.text = summary
        }
    }

    private fun setVerificationModeText(text: String?) {
        verificationModeInput?.setText(text)
    }

    private fun setVerificationModeVisibility(visible: Boolean) {
        if (visible) {
            verificationModeOptions?.visibility = View.VISIBLE
        } else {
            verificationModeOptions?.visibility = View.GONE
        }
    }

    /**
     * Title and description are read from InternalConfig when the value is emitted, not when the
     * fragment was created.
     */
    private fun updateOfferVisibility(visible: Boolean) {
        if (visible) {
            changeOfferOption?.visibility = View.VISIBLE
            offerTitle?.text = InternalConfig.offerInfo?.title
            offerDetails?.text = InternalConfig.offerInfo?.description
        } else {
            changeOfferOption?.visibility = View.GONE
        }
    }

    /**
     * These mode strings must match what getInflatedView compares selectedPaymentMode against when
     * pre-checking the radio buttons.
     */
    private fun onNetBankingClicked(view: View?) {
        viewModel?.selectPaymentMode("NET_BANKING")
    }

    private fun onDebitCardClicked(view: View?) {
        viewModel?.selectPaymentMode("DEBIT_CARD")
    }

    private fun onCloseClicked(view: View?) {
        viewModel?.refreshState()
    }

    /**
     * Stores the checked id for re-checking later, and the button's text as the account type. The
     * text is also written into the account type field. That field is not focused, so
     * afterTextChanged only calls onInputUpdated for it; refreshState then follows.
     */
    private fun onAccountTypeSelected(group: RadioGroup, checkedId: Int) {
        selectedAccountTypeId = checkedId
        selectedAccountType = group.findViewById<RadioButton>(checkedId)?.text?.toString()
        viewModel?.onAccountTypeChanged(selectedAccountType)
        accountTypeInput?.setText(selectedAccountType)
        viewModel?.refreshState()
    }

    /**
     * Builds a new sheet each time and replaces the stored reference. The listener set after show
     * is how getInflatedView and handleBottomSheetClose reach this fragment.
     */
    fun showBottomSheet(layout: Int, tag: String) {
        activity?.takeIf { !it.isFinishing && !it.isDestroyed }?.let {
            bottomSheet = RoundedCornerBottomSheet.newInstance(layout)
            bottomSheet?.show(activity!!.supportFragmentManager, tag)
            bottomSheet?.listener = this
        }
    }

    /**
     * Pay, change-offer and the two sheet-opening fields are dispatched here by view id.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btnPay -> {
                // When offline, a network receiver is registered on the application context and a
                // no-internet snackbar is shown. The method then returns without submitting. When
                // online, any snackbar is dismissed first.
                if (!ViewUtils.isInternetAvailable(context!!)) {
                    NetworkManager.registerReceiver(context!!.applicationContext)
                    ViewUtils.showSnackBar(
                        resources.getString(R.string.payu_no_internet_connection),
                        R.drawable.payu_no_internet, activity
                    )
                    return
                }
                ViewUtils.dismissSnackBar()
                viewModel?.submitDetails(
                    accountHolderNameInput?.text.toString(),
                    accountNumberInput?.text.toString(),
                    ifscInput?.text.toString(),
                    selectedAccountType!!
                )
            }

            R.id.changeOfferButton -> {
                sharedViewModel?.onChangeOfferClicked()
            }

            // Focus moves to the container and the keyboard is hidden. Posting the sheet layout id
            // then makes the observer call showBottomSheet with the account type tag.
            R.id.et_account_type -> {
                accountTypeLayout?.requestFocus()
                viewModel?.keyboardVisibleData?.value = false
                viewModel?.keyboardVisibleData?.value = false
                viewModel?.accountTypeSheetData?.value =
                    R.layout.account_type_bottom_sheet_layout
            }

            // Same flow as the account type field, but the verification mode layout id leads to
            // the verification mode tag.
            R.id.et_verification_mode -> {
                verificationModeContainer?.requestFocus()
                viewModel?.keyboardVisibleData?.value = false
                viewModel?.keyboardVisibleData?.value = false
                viewModel?.verificationModeSheetData?.value =
                    R.layout.mode_of_verification_type_bottom_sheet_layout
            }
        }
    }

    /**
     * Called with the inflated sheet view. The tag decides which sheet it is and sets the two open
     * flags in the view model accordingly.
     */
    override fun getInflatedView(view: View, roundedCornerBottomSheet: RoundedCornerBottomSheet) {
        if (roundedCornerBottomSheet.tag == "VerificationMode_Bottom_Sheet_Tag") {
            viewModel?.setAccountTypeSheetOpen(false)
            viewModel?.setVerificationSheetOpen(true)
            val netBanking = view.findViewById<RadioButton>(R.id.rb_net_banking)
            val debitCard = view.findViewById<RadioButton>(R.id.rb_debit_card)

            // An empty mode leaves both buttons unchecked. Any mode other than "NET_BANKING"
            // checks debit card.
            if (!TextUtils.isEmpty(viewModel?.selectedPaymentMode)) {
                if (viewModel?.selectedPaymentMode == "NET_BANKING") {
                    netBanking.isChecked = true
                    debitCard.isChecked = false
                } else {
                    debitCard.isChecked = true
                    netBanking.isChecked = false
                }
            }

            netBanking.setOnClickListener { onNetBankingClicked(it) }
            debitCard.setOnClickListener { onDebitCardClicked(it) }
        } else {
            viewModel?.setVerificationSheetOpen(false)
            viewModel?.setAccountTypeSheetOpen(true)
            // The earlier choice is re-checked before the change listener is attached, so
            // restoring it does not call onAccountTypeSelected again.
            selectedAccountTypeId?.let {
                view.findViewById<RadioGroup>(R.id.rg_account_type)?.check(it)
            }
            view.findViewById<RadioGroup>(R.id.rg_account_type)?.setOnCheckedChangeListener { group, checkedId ->
                onAccountTypeSelected(group, checkedId)
            }
        }

        // The close icon in either sheet only asks the view model to refresh its state.
        view.findViewById<ImageView>(R.id.ivCloseIcon)?.setOnClickListener { onCloseClicked(it) }
    }

    /**
     * When a sheet closes, the window's soft input mode is set to always hidden, so the keyboard
     * does not come back on its own.
     */
    override fun handleBottomSheetClose() {
        activity?.apply {
            window?.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
            )
        }
    }


    companion object
}
