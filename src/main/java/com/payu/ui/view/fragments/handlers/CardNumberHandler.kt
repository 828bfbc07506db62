/*
 * Connects the card number input views to a CardBaseViewModel in both directions. bindViews must
 * run before observeViewModel: it looks up the views, attaches an InputFormatWatcher to each
 * number field and focuses them, and the companion callbacks only touch the views it stored. User
 * edits come back through onInputChanged and onFocusChange and are forwarded to the view model.
 * The LiveData observers push label text, errors, offers, enable state, focus stroke and the
 * issuer image back onto the views. The offerText view is shared by error and offer messages, so
 * whichever observer fires last decides what it shows.
 */
package com.payu.ui.view.fragments.handlers

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.models.CardScheme
import com.payu.base.models.EMIOption
import com.payu.base.models.ImageDetails
import com.payu.base.models.ImageParam
import com.payu.base.models.PaymentOption
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.utils.ImageViewUtils
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.model.widgets.MonitoringEditText
import com.payu.ui.view.InputFormatWatcher
import com.payu.ui.view.fragments.InputChangeListener
import com.payu.ui.viewmodel.CardBaseViewModel
import com.payu.ui.viewmodel.EmiTenuresViewModel

/**
 * Implements both listener interfaces itself, so the same instance is handed to the watchers and
 * set as the focus listener; every view field stays null until bindViews runs.
 */
internal class CardNumberHandler(private val viewModel: CardBaseViewModel) :
    InputChangeListener, View.OnFocusChangeListener {

    var cardNumberLabel: TextView? = null
    var cardNumberField: MonitoringEditText? = null
    var bajajCardNumberField: EditText?  = null
    var cardNumberLayout: RelativeLayout? = null
    var issuerImage: ImageView? = null
    var offerText: TextView? = null
    var cardNumberWatcher: InputFormatWatcher? = null
    var bajajCardNumberWatcher: InputFormatWatcher? = null
    var cameraImage: ImageView? = null
    /**
     * Set by the selectedEmiOption observer and read by loadCardImage when fetching the issuer
     * image.
     */
    var selectedOption: PaymentOption? = null

    /**
     * Group size and separator passed to both InputFormatWatchers; separator[0] turns the
     * one-character string into the Char the watcher takes.
     */
    private val groupSize = 5
    private val separator = " "

    fun bindViews(view: View, isEmiTenure: Boolean = false) {
        cardNumberLabel = view.findViewById(R.id.tvCardNumberLabel)
        cardNumberField = view.findViewById(R.id.et_add_card)
        cardNumberLayout = view.findViewById(R.id.rlCardNumber)
        issuerImage = view.findViewById(R.id.iv_issuer_image)
        offerText = view.findViewById(R.id.tvOfferText)
        cameraImage = view.findViewById(R.id.iv_camera_image)
        bajajCardNumberField = view.findViewById(R.id.et_bajaj_card_no)

        // In EMI tenure mode the alternate field replaces the regular one and the issuer image is
        // hidden.
        if (isEmiTenure) {
            bajajCardNumberField?.visibility = View.VISIBLE
            cardNumberField?.visibility = View.GONE
            issuerImage?.visibility = View.GONE
        }

        // A watcher is built only for a field the layout contains; a missing field leaves its
        // watcher null, and the safe calls below then skip attaching it.
        cardNumberField?.let {
            cardNumberWatcher = InputFormatWatcher(it, groupSize, separator[0], this)
        }

        bajajCardNumberField?.let{
            bajajCardNumberWatcher = InputFormatWatcher(it, groupSize, separator[0], this)
        }

        cardNumberField?.addTextChangedListener(cardNumberWatcher)
        bajajCardNumberField?.addTextChangedListener(bajajCardNumberWatcher)
        // Both fields are focused before the focus listener is assigned below, so focusField
        // reports the regular field's focus to the view model itself.
        focusField(cardNumberField)
        focusField(bajajCardNumberField)
        // Only the regular field reports later focus changes; the alternate field gets no focus
        // listener.
        cardNumberField?.onFocusChangeListener = this
    }

    /**
     * Observers stop when the lifecycle of [owner] ends.
     */
    fun observeViewModel(context: Context, owner: LifecycleOwner) {
        viewModel.cardNumberLabelText.observe(owner){setLabelText(this, it)}
        viewModel.cardNumberError.observe(owner){showErrorMessage(context, this, it)}
        viewModel.disableCardNumber.observe(owner){setInputDisabled(this, it)}
        viewModel.selectedEmiOption.observe(owner){setSelectedOption(this, it)}
        viewModel.cardScheme.observe(owner){loadCardImage(this, it)}
        viewModel.cardNumberFocused.observe(owner){updateStrokeForFocus(context, this, it)}
        // The same cardNumberComplete stream also moves focus to the expiry field in
        // ExpiryCvvHandler.
        viewModel.cardNumberComplete.observe(owner){highlightBorder(this, it)}
        viewModel.offerMessage.observe(owner){showValidMessage(context, this, it)}
    }

    private fun focusField(view: View?) {
        view?.requestFocus()
        // Only the regular card field notifies the view model, because during bindViews its focus
        // listener is not attached yet.
        if (view?.id == R.id.et_add_card) {
            viewModel.onCardNumberFocusChanged(true)
        }
        view?.let { ViewUtils.showSoftKeyboard(it) }
    }

    override fun onFocusChange(view: View, isFocused: Boolean) {
        viewModel.onCardNumberFocusChanged(isFocused)
    }

    /**
     * id is the view id reported by the watcher and selects which field changed; other ids are
     * ignored.
     */
    override fun onInputChanged(input: String, id: Int) {
        when (id) {
            R.id.et_add_card -> viewModel.onCardNumberChanged(input)
            R.id.et_bajaj_card_no -> {
                // This branch requires the view model to be an EmiTenuresViewModel; otherwise the
                // cast throws ClassCastException.
                val emiViewModel = viewModel as EmiTenuresViewModel
                // Clears any earlier error before the new value is judged.
                emiViewModel.cardNumberError.value = null
                // Validate the Bajaj card number without the formatting spaces
                val bajajCardNumber = Regex("\\s").replace(input, "")
                // For example, input "1234 5678 90" is stored as "1234567890".
                emiViewModel.bajajCardNumber = bajajCardNumber
                // Empty input is invalid without calling Utils, so clearing the field leaves
                // isBajajCardValid false.
                emiViewModel.isBajajCardValid =
                    bajajCardNumber.isNotEmpty() && Utils.isValidBajajcardNumber(bajajCardNumber)
                // Runs after the number and validity are both stored, so the refreshed state sees
                // the new values.
                emiViewModel.refreshState(emiViewModel.emiState)
            }
        }
    }

    companion object {
        private fun setLabelText(
            handler: CardNumberHandler,
            label: String
        ) {
            handler.cardNumberLabel?.text = label
        }

        private fun updateStrokeForFocus(
            context: Context,
            handler: CardNumberHandler,
            hasFocus: Boolean
        ) {
            // With focus, the stroke uses the configured primaryColor, which is null when apiLayer
            // or config is null, together with one_payu_colorPrimary.
            if (hasFocus) {
                ViewUtils.updateStrokeColor(
                    context,
                    handler.cardNumberLayout,
                    SdkUiInitializer.apiLayer?.config?.primaryColor,
                    R.color.one_payu_colorPrimary
                )
            } else {
                ViewUtils.updateStrokeColor(context, handler.cardNumberLayout)
            }
        }

        private fun showErrorMessage(
            context: Context,
            handler: CardNumberHandler,
            errorMessage: String?
        ) {
            // A null error restores the stroke that matches current focus, so a focused field
            // keeps its focus stroke; it also hides offerText even if it was showing an offer.
            if (errorMessage == null) {
                if (handler.cardNumberField?.hasFocus() == true) {
                    ViewUtils.updateStrokeColor(
                        context,
                        handler.cardNumberLayout,
                        SdkUiInitializer.apiLayer?.config?.primaryColor,
                        R.color.one_payu_colorPrimary
                    )
                } else {
                    ViewUtils.updateStrokeColor(context, handler.cardNumberLayout)
                }
                handler.offerText?.visibility = View.GONE
            } else {
                // A non-null error colours both the stroke and the text with payu_color_de350b and
                // reuses offerText for the message.
                ViewUtils.updateStrokeColor(
                    context,
                    handler.cardNumberLayout,
                    R.color.payu_color_de350b
                )
                handler.offerText?.text = errorMessage
                handler.offerText?.visibility = View.VISIBLE
                handler.offerText?.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.payu_color_de350b
                    )
                )
            }
        }

        /**
         * A true argument disables the field, and both isEnabled assignments negate it.
         */
        private fun setInputDisabled(handler: CardNumberHandler, disabled: Boolean) {
            handler.cardNumberField?.isEnabled = !disabled
            handler.cameraImage?.isEnabled = !disabled
            // Disabling also resets the background, hides offerText and clears the text;
            // re-enabling restores only the alpha of 1.
            val alpha = if (disabled) {
                handler.cardNumberLayout?.setBackgroundResource(R.drawable.payu_rounded_corner_image_for_edittext)
                handler.offerText?.visibility = View.GONE
                // Setting null text empties the field and runs the TextWatchers attached to it in
                // bindViews.
                handler.cardNumberField?.text = null
                0.5f
            } else 1f
            handler.cardNumberField?.alpha = alpha
            handler.issuerImage?.alpha = alpha
            handler.cardNumberLabel?.alpha = alpha
            handler.cameraImage?.alpha = alpha
        }

        private fun loadCardImage(handler: CardNumberHandler, cardScheme: CardScheme?) {
            // The image is requested for selectedOption, not for the scheme itself, so
            // selectedOption must already be set when a non-null scheme arrives, or the !! throws.
            if (cardScheme != null) {
                val imageParam = ImageParam(
                    handler.selectedOption!!, true,
                    R.drawable.payu_cards_placeholder
                )
                // When apiLayer is null no request is made and the current image stays.
                SdkUiInitializer.apiLayer?.getImageForPaymentOption(
                    imageParam,
                    object : OnFetchImageListener {
                        override fun onImageGenerated(imageDetails: ImageDetails) {
                            ImageViewUtils.setImage(handler.issuerImage, imageDetails)
                        }
                    })
            } else {
                handler.issuerImage?.setImageResource(R.drawable.payu_cards_placeholder)
            }
        }

        private fun setSelectedOption(
            handler: CardNumberHandler,
            emiOption: EMIOption?
        ) {
            handler.selectedOption = emiOption
        }

        private fun highlightBorder(
            handler: CardNumberHandler,
            enabled: Boolean
        ) {
            // False leaves the background unchanged.
            if (enabled) {
                handler.cardNumberLayout?.setBackgroundResource(R.drawable.payu_rounded_corner_image_for_edittext)
            }
        }

        private fun showValidMessage(
            context: Context,
            handler: CardNumberHandler,
            validMessage: String?
        ) {
            // Null and empty messages are treated alike: both hide offerText.
            if (validMessage != null && validMessage.isNotEmpty()) {
                handler.cardNumberLayout?.setBackgroundResource(R.drawable.payu_rounded_corner_image_for_edittext)
                handler.offerText?.text = validMessage
                handler.offerText?.visibility = View.VISIBLE
                handler.offerText?.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.payu_color_36b37e
                    )
                )
            } else {
                handler.offerText?.visibility = View.GONE
            }
        }
    }
}
