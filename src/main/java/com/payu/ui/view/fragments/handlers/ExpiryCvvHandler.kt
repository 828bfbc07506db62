/*
 * Binds the expiry and CVV inputs to a CardBaseViewModel and mirrors its LiveData back onto them.
 * bindViews stores the views and attaches an InputFormatWatcher to each field. It also routes
 * text, focus and tooltip-icon clicks to the view model. observeViewModel then subscribes the
 * companion callbacks, which restyle strokes, show errors, move or release focus, enable or
 * disable both fields and show or hide tooltips. The tooltip callbacks assume bindViews has
 * already found both icons.
 */
package com.payu.ui.view.fragments.handlers

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.models.ToolTipModel
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.view.InputFormatWatcher
import com.payu.ui.view.fragments.InputChangeListener
import com.payu.ui.viewmodel.CardBaseViewModel

/**
 * Serves as the watcher listener and the focus listener for both fields, so one instance handles
 * expiry and CVV together.
 */
class ExpiryCvvHandler(private val viewModel: CardBaseViewModel) :
    InputChangeListener,
    View.OnFocusChangeListener {

    var expiryField: EditText? = null
    var cvvField: EditText? = null
    var expiryWatcher: InputFormatWatcher? = null
    var cvvWatcher: InputFormatWatcher? = null
    var cvvLayout: RelativeLayout? = null
    var expiryLayout: RelativeLayout? = null
    var cvvErrorText: TextView? = null
    var expiryErrorText: TextView? = null
    var cvvLabel: TextView? = null
    var expiryLabel: TextView? = null
    var expiryToolTipIcon: ImageView? = null
    var cvvToolTipIcon: ImageView? = null

    /**
     * Observers stop when the lifecycle of [owner] ends.
     */
    fun observeViewModel(context: Activity, owner: LifecycleOwner) {
        viewModel.cvvError.observe(owner) { error -> showCvvError(context, this, error) }
        viewModel.expiryError.observe(owner) { error -> showExpiryError(context, this, error) }
        viewModel.disableExpiryCvv.observe(owner) { disabled -> setInputDisabled(this, disabled) }
        viewModel.focusCvv.observe(owner) { focusCvv -> requestCvvFocus(this, focusCvv) }
        viewModel.releaseCvvFocus.observe(owner) { shouldClear -> clearCvvFocus(this, shouldClear) }
        viewModel.cvvFocused.observe(owner) { hasFocus -> updateCvvStroke(context, this, hasFocus) }
        viewModel.expiryFocused.observe(owner) { hasFocus -> updateExpiryStroke(context, this, hasFocus) }
        // A true value from card-number completion moves focus on to the expiry field.
        viewModel.cardNumberComplete.observe(owner) { shouldFocus -> focusExpiryOnChange(this, shouldFocus) }
        viewModel.expiryToolTip.observe(owner) { toolTipModel -> showExpiryToolTip(context, this, toolTipModel) }
        viewModel.cvvToolTip.observe(owner) { toolTipModel -> showCvvToolTip(context, this, toolTipModel) }
        // Hiding needs no view; ViewUtils.hideToolTip is called without one.
        viewModel.hideToolTipEvent.observe(owner) { shouldHide -> hideToolTip(shouldHide) }
    }

    fun bindViews(view: View) {
        expiryField = view.findViewById(R.id.etExpiry)
        cvvField = view.findViewById(R.id.etCvv)
        cvvLayout = view.findViewById(R.id.rlCvv)
        expiryLayout = view.findViewById(R.id.rlExpiry)

        cvvErrorText = view.findViewById(R.id.tvErrorCvv)
        expiryErrorText = view.findViewById(R.id.tvErrorExpiry)
        cvvLabel = view.findViewById(R.id.tvCvv)
        expiryLabel = view.findViewById(R.id.tvExpiry)
        expiryToolTipIcon = view.findViewById(R.id.ivToolTipExpiry)
        cvvToolTipIcon = view.findViewById(R.id.ivToolTipCvv)

        // The CVV watcher gets a group size of 6 and the NUL character as separator, while expiry
        // gets the companion's group size 3 and '/'.
        cvvField?.let { cvvWatcher = InputFormatWatcher(it, 6, '\u0000', this) }
        expiryField?.let { expiryWatcher = InputFormatWatcher(it, expiryGroupSize, expirySeparator, this) }
        // Listeners are attached only to fields that exist; a missing field leaves its watcher
        // null and the safe call skips it.
        expiryField?.addTextChangedListener(expiryWatcher)
        cvvField?.addTextChangedListener(cvvWatcher)
        // Both fields share this one focus listener.
        expiryField?.onFocusChangeListener = this
        cvvField?.onFocusChangeListener = this

        expiryToolTipIcon?.setOnClickListener { onExpiryToolTipClick(this) }
        cvvToolTipIcon?.setOnClickListener { onCvvToolTipClick(this) }
    }

    /**
     * The view argument is ignored, so the view model only learns that a field of the pair gained
     * or lost focus, first through onExpiryCvvFocusChanged and then through updateFocusState.
     */
    override fun onFocusChange(view: View, hasFocus: Boolean) {
        viewModel.onExpiryCvvFocusChanged(hasFocus)
        viewModel.updateFocusState(hasFocus)
    }

    private fun onCvvToolTipClick(handler:ExpiryCvvHandler) {
        handler.viewModel.onCvvToolTipClicked()
    }

    private fun onExpiryToolTipClick(handler: ExpiryCvvHandler) {
        handler.viewModel.onExpiryToolTipClicked()
    }

    /**
     * Routes each watcher's text by view id; any other id is ignored.
     */
    override fun onInputChanged(input: String, id: Int) {
        when (id) {
            R.id.etCvv -> viewModel.onCvvChanged(input)
            R.id.etExpiry -> viewModel.onExpiryChanged(input)
        }
    }

    companion object {
        /**
         * Expiry formatting parameters, passed to its InputFormatWatcher in bindViews.
         */
        private val expiryGroupSize = 3
        private val expirySeparator = '/'

        private fun updateCvvStroke(
            context: Activity,
            handler: ExpiryCvvHandler,
            hasFocus: Boolean
        ) {
            // Focusing the CVV field hides its error text; losing focus restores the default
            // stroke but does not show the error text again.
            if (hasFocus) {
                ViewUtils.updateStrokeColor(
                    context,
                    handler.cvvLayout,
                    SdkUiInitializer.apiLayer?.config?.primaryColor,
                    R.color.one_payu_colorPrimary
                )
                handler.cvvErrorText?.visibility = View.GONE
            } else {
                ViewUtils.updateStrokeColor(context, handler.cvvLayout)
            }
        }

        private fun updateExpiryStroke(
            context: Activity,
            handler: ExpiryCvvHandler,
            hasFocus: Boolean
        ) {
            if (hasFocus) {
                ViewUtils.updateStrokeColor(
                    context,
                    handler.expiryLayout,
                    SdkUiInitializer.apiLayer?.config?.primaryColor,
                    R.color.one_payu_colorPrimary
                )
                handler.expiryErrorText?.visibility = View.GONE
            } else {
                ViewUtils.updateStrokeColor(context, handler.expiryLayout)
            }
        }

        private fun showCvvError(
            context: Activity,
            handler: ExpiryCvvHandler,
            errorMessage: String?
        ) {
            // A null error resets to the default stroke whatever the focus, unlike the card number
            // handler, which keeps the focus stroke.
            if (errorMessage == null) {
                ViewUtils.updateStrokeColor(context, handler.cvvLayout)
                handler.cvvErrorText?.visibility = View.GONE
            } else {
                ViewUtils.updateStrokeColor(
                    context,
                    handler.cvvLayout,
                    R.color.payu_color_de350b
                )
                handler.cvvErrorText?.visibility = View.VISIBLE
                handler.cvvErrorText?.text = errorMessage
            }
        }

        private fun showExpiryError(
            context: Activity,
            handler: ExpiryCvvHandler,
            errorMessage: String?
        ) {
            // Same rule as showCvvError, applied to the expiry layout and error text.
            if (errorMessage == null) {
                ViewUtils.updateStrokeColor(context, handler.expiryLayout)
                handler.expiryErrorText?.visibility = View.GONE
            } else {
                ViewUtils.updateStrokeColor(
                    context,
                    handler.expiryLayout,
                    R.color.payu_color_de350b
                )
                handler.expiryErrorText?.visibility = View.VISIBLE
                handler.expiryErrorText?.text = errorMessage
            }
        }

        private fun requestCvvFocus(handler: ExpiryCvvHandler, shouldFocus: Boolean) {
            // False does nothing; this method never clears focus.
            if (shouldFocus) handler.cvvField?.requestFocus()
        }

        private fun clearCvvFocus(handler: ExpiryCvvHandler, shouldClear: Boolean) {
            if (shouldClear) {
                // The keyboard is hidden through the CVV field while it still has focus, and only
                // then is the focus dropped.
                handler.cvvField?.let { ViewUtils.hideSoftKeyboard(it) }
                handler.cvvField?.clearFocus()
            }
        }

        private fun setInputDisabled(
            handler: ExpiryCvvHandler,
            disabled: Boolean
        ) {
            val isActive = !disabled
            handler.cvvField?.isEnabled = isActive
            handler.expiryField?.isEnabled = isActive
            // Disabling resets both backgrounds and dims fields and labels to 0.5; enabling
            // restores only alpha 1. The tooltip icons are neither disabled nor dimmed.
            if (disabled) {
                handler.cvvLayout?.setBackgroundResource(R.drawable.payu_rounded_corner_image_for_edittext)
                handler.expiryLayout?.setBackgroundResource(R.drawable.payu_rounded_corner_image_for_edittext)
                handler.cvvField?.alpha = 0.5f
                handler.expiryField?.alpha = 0.5f
                handler.cvvLabel?.alpha = 0.5f
                handler.expiryLabel?.alpha = 0.5f
            } else {
                handler.cvvField?.alpha = 1f
                handler.expiryField?.alpha = 1f
                handler.cvvLabel?.alpha = 1f
                handler.expiryLabel?.alpha = 1f
            }
        }

        private fun focusExpiryOnChange(handler: ExpiryCvvHandler, change: Boolean) {
            if (change) handler.expiryField?.requestFocus()
        }

        private fun showExpiryToolTip(context: Activity, handler: ExpiryCvvHandler, toolTipModel: ToolTipModel?) {
           // A null model shows nothing; a non-null one needs expiryToolTipIcon to be bound, or
           // the !! throws.
           toolTipModel?.let { ViewUtils.showTextToolTip(context, handler.expiryToolTipIcon!!, null, it) }
        }

        private fun showCvvToolTip(context: Activity, handler: ExpiryCvvHandler, toolTipModel: ToolTipModel?) {
           // CVV uses the image tooltip where expiry uses the text one, anchored on cvvToolTipIcon
           // under the same non-null requirement.
           toolTipModel?.let { ViewUtils.showImageToolTip(context, handler.cvvToolTipIcon!!, null, it) }
        }

        private fun hideToolTip(shouldHide: Boolean) {
            if (shouldHide)
                ViewUtils.hideToolTip()
        }
    }
}
