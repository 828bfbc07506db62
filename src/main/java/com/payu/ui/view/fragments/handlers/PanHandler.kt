/*
 * Connects a PAN input field to an optional CardBaseViewModel in both directions. Typing and focus
 * changes write the number, its validity, error text and stroke colour into the view model, but
 * only when it is an EmiTenuresViewModel. observeViewModel then renders those LiveData values back
 * as the enabled state, error label and border colour. bindViews must run first so the views and
 * watcher exist, and a null view model gets no observers.
 */
package com.payu.ui.view.fragments.handlers

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import com.payu.payuanalytics.analytics.manager.getApplication
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.view.InputFormatWatcher
import com.payu.ui.view.fragments.InputChangeListener
import com.payu.ui.viewmodel.CardBaseViewModel
import com.payu.ui.viewmodel.EmiTenuresViewModel

class PanHandler(val viewModel: CardBaseViewModel?) : InputChangeListener,
    View.OnFocusChangeListener {

    var panNumberField: EditText? = null
    var panNumberLayout: RelativeLayout? = null
    var hintView: TextView? = null
    var textWatcher: InputFormatWatcher? = null
    var errorView: TextView? = null

    fun bindViews(view: View) {
        panNumberField = view.findViewById(R.id.etPanNumber)
        panNumberLayout = view.findViewById(R.id.rlPanNumber)
        hintView = view.findViewById(R.id.tvPanNumberLabel)
        errorView = view.findViewById(R.id.tvPanNumberError)
        // The watcher is built only when the field was found, and it gets this handler as its
        // InputChangeListener so edits reach onInputChanged.
        panNumberField?.let { textWatcher = InputFormatWatcher(it, 10, '\u0000', this) }
        panNumberField?.addTextChangedListener(textWatcher)
        panNumberField?.onFocusChangeListener = this
    }

    fun observeViewModel(context: Context, owner: LifecycleOwner) {
        viewModel?.isPanFieldDisabled?.observe(owner) { disabled ->
            updateEnabledState(disabled)
        }
        viewModel?.panErrorText?.observe(owner) { errorMessage ->
            updateErrorText(errorMessage)
        }
        viewModel?.panStrokeColor?.observe(owner) { strokeColor ->
            updateStrokeColor(context, strokeColor)
        }
    }

    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        if (viewModel !is EmiTenuresViewModel) return
        viewModel.isPanFieldFocused.value = hasFocus
        // Validity is recomputed from the stored panNumber, not the field text, so it reflects the
        // last value reported through onInputChanged.
        viewModel.isValidPan = viewModel.panNumber.isNotEmpty() && Utils.isValidPanNumber(viewModel.panNumber)

        // The error is shown only once the field loses focus with an invalid PAN
        if (hasFocus) {
            // Gaining focus clears any error and switches to the primary colour, so refocusing
            // after an invalid entry hides the message at once.
            viewModel.panErrorText.value = null
            viewModel.panStrokeColor.value = R.color.one_payu_colorPrimary
        } else if (viewModel.isValidPan) {
            viewModel.panStrokeColor.value = R.color.payu_color_338f9dbd
        } else {
            viewModel.panErrorText.value = getApplication().applicationContext.getString(R.string.payu_invalid_pan_number)
            viewModel.panStrokeColor.value = R.color.payu_color_de350b
        }
    }

    /**
     * Disabling swaps the layout background and dims the field and hint to half opacity. Enabling
     * restores opacity but leaves the background as it was set.
     */
    private fun updateEnabledState(disable: Boolean) {
        panNumberField?.isEnabled = !disable
        if (disable) {
            panNumberLayout?.setBackgroundResource(R.drawable.payu_rounded_corner_image_for_edittext)
            panNumberField?.alpha = 0.5f
            hintView?.alpha = 0.5f
        } else {
            panNumberField?.alpha = 1f
            hintView?.alpha = 1f
        }
    }

    private fun updateStrokeColor(context: Context, strokeColor: Int?) {
        // While the field has focus, the observed colour is ignored and the config's primaryColor
        // is passed together with the default primary colour resource. Otherwise the observed
        // resource is applied.
        if (panNumberField?.hasFocus() != true) {
            ViewUtils.updateStrokeColor(context, panNumberLayout, strokeColor!!)
        } else {
            ViewUtils.updateStrokeColor(
                context,
                panNumberLayout,
                SdkUiInitializer.apiLayer?.config?.primaryColor,
                R.color.one_payu_colorPrimary
            )
        }
    }

    private fun updateErrorText(errorMessage: String?) {
        // A null message hides the label, which is what a focus gain produces.
        if (errorMessage == null) {
            errorView?.visibility = View.GONE
        } else {
            errorView?.visibility = View.VISIBLE
            errorView?.text = errorMessage
        }
    }

    override fun onInputChanged(input: String, id: Int) {
        if (viewModel !is EmiTenuresViewModel) return
        viewModel.panNumber = input
        // An empty input counts as invalid without calling the validator. The resulting state is
        // then handed to refreshPanValidation.
        viewModel.isValidPan =
            input.isNotEmpty() && Utils.isValidPanNumber(input)
        viewModel.refreshPanValidation(viewModel.panValidationState)
    }
}
