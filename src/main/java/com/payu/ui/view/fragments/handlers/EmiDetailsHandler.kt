/*
 * Binds a mobile number input to a CardBaseViewModel in both directions. The prefilled value,
 * edits and focus changes go into the view model, and its loading flag and label text come back
 * into the progress bar and label. bindViews creates the watcher and sets the listeners, so it
 * must run before input arrives. observeViewModel attaches the LiveData observers for the given
 * lifecycle owner.
 */
package com.payu.ui.view.fragments.handlers

import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.view.InputFormatWatcher
import com.payu.ui.view.fragments.InputChangeListener
import com.payu.ui.viewmodel.CardBaseViewModel
import com.payu.ui.viewmodel.EmiTenuresViewModel

class EmiDetailsHandler(val cardBaseViewModel: CardBaseViewModel) : InputChangeListener,
    View.OnFocusChangeListener {

    var mobileNumberLabel: TextView? = null
    var progressBar: ProgressBar? = null
    var mobileNumberField: EditText? = null
    var textWatcher: InputFormatWatcher? = null

    fun bindViews(view: View) {
        mobileNumberLabel = view.findViewById(R.id.tvMobileNumberLabel)
        progressBar = view.findViewById(R.id.pbMobileNumber)
        mobileNumberField = view.findViewById(R.id.etMobileNumber)
        val tvMobileNumberError: TextView? = view.findViewById(R.id.tvMobileNumberError)
        // Prefill with the phone number from the payment params
        mobileNumberField?.setText(SdkUiInitializer.apiLayer?.payUPaymentParams?.phone)
        // The watcher is given this handler as its InputChangeListener, which is how
        // onInputChanged receives the field's input.
        textWatcher = InputFormatWatcher(
            mobileNumberField!!,
            6,
            0.toChar(),
            this@EmiDetailsHandler
        )
        mobileNumberField?.addTextChangedListener(textWatcher)
        mobileNumberField?.onFocusChangeListener = this
        mobileNumberField?.requestFocus()
        // The prefilled number is reported to the view model as a focused field, so the view model
        // has it before any typing.
        mobileNumberField?.text?.toString()?.let {
            (cardBaseViewModel as EmiTenuresViewModel).onMobileNumberFocusChanged(true, it)
        }
        mobileNumberField?.let { ViewUtils.showSoftKeyboard(it) }
    }

    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        // Both gaining and losing focus forward the field's current text.
        cardBaseViewModel.onMobileNumberFocusChanged(hasFocus, mobileNumberField?.text.toString())
    }

    fun observeViewModel(owner: LifecycleOwner) {
        cardBaseViewModel.isMobileNumberLoading.observe(owner) { isLoading ->
            updateProgressVisibility(isLoading)
        }
        cardBaseViewModel.mobileNumberLabelText.observe(owner) { label ->
            updateLabel(label)
        }
    }

    private fun updateProgressVisibility(isLoading: Boolean) {
        progressBar?.visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    private fun updateLabel(label: String?) {
        mobileNumberLabel?.text = label
    }

    override fun onInputChanged(input: String, id: Int) {
        // Only an EmiTenuresViewModel stores and reacts to the typed number, and any other view
        // model ignores input. The smart cast after this check lets mobileNumber be set directly.
        if (cardBaseViewModel !is EmiTenuresViewModel) return
        cardBaseViewModel.mobileNumber = input
        cardBaseViewModel.onMobileNumberChanged(input)
    }
}
