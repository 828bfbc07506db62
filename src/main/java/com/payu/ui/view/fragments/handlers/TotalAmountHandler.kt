/*
 * Drives the EMI tenure selection field from CardBaseViewModel LiveData. observeViewModel
 * registers observers that push the disabled state, focus, helper, hint, selection and error text
 * into the view references, and each update silently skips any reference not yet assigned. A click
 * requests focus, sets the tenure layout as the bottom sheet layout and asks the model to show the
 * sheet. A focus change is written back to emiTenureFocused, and that field's observer then
 * recolors the field. The listeners use the viewModel field, while the observers use the model
 * passed in, so both must be set.
 */
package com.payu.ui.view.fragments.handlers

import android.content.Context
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.viewmodel.CardBaseViewModel

internal class TotalAmountHandler(val activity: FragmentActivity) :
    View.OnClickListener,
    View.OnFocusChangeListener {

    /**
     * Every view reference is nullable and assigned by the caller, and every setter below uses
     * safe calls, so unbound views are simply left unchanged.
     */
    var labelText: TextView? = null
    var errorText: TextView? = null
    var titleText: TextView? = null
    var selectionText: TextView? = null
    var helperText: TextView? = null
    var hintText: TextView? = null
    var inputContainer: RelativeLayout? = null
    var focusLayout: RelativeLayout? = null

    /**
     * Used only by onFocusChange and onClick; while it is null, those listeners do nothing.
     */
    var viewModel: CardBaseViewModel? = null

    fun setFieldsDisabled(disable: Boolean) {
        selectionText?.isEnabled = !disable
        titleText?.isEnabled = !disable
        inputContainer?.isEnabled = !disable

        applyFieldStyle(disable)
    }

    fun setFieldsEnabled(disable: Boolean) {
        selectionText?.isEnabled = !disable
        titleText?.isEnabled = !disable
        inputContainer?.isEnabled = !disable

        applyFieldStyle(disable)
    }

    /**
     * When disabled, the label, container and selection are dimmed to 0.5 alpha, the rounded
     * edit-text background is restored and the helper is hidden; when enabled, alpha returns to 1.
     */
    fun applyFieldStyle(disable: Boolean) {
        if (disable) {
            labelText?.alpha = 0.5f
            inputContainer?.alpha = 0.5f
            selectionText?.alpha = 0.5f
            inputContainer?.setBackgroundResource(R.drawable.payu_rounded_corner_image_for_edittext)
            helperText?.visibility = View.GONE
        } else {
            labelText?.alpha = 1f
            inputContainer?.alpha = 1f
            selectionText?.alpha = 1f
            // Placeholder text keeps its muted color while nothing is selected
            if (!activity.isFinishing && !activity.isDestroyed) {
                val text = selectionText?.text
                if (text != null && text.contains(activity.getString(R.string.payu_select_installment))) {
                    selectionText?.setTextColor(ContextCompat.getColor(activity, R.color.color_8f9dbd))
                }
            }
        }
    }

    fun applyFocusColors(context: Context, hasFocus: Boolean) {
        if (hasFocus) {
            // Null whenever apiLayer or its config is missing; it is passed to updateStrokeColor
            // together with one_payu_colorPrimary.
            val primaryColor = SdkUiInitializer.apiLayer?.config?.primaryColor
            ViewUtils.updateStrokeColor(
                context,
                inputContainer,
                primaryColor,
                R.color.one_payu_colorPrimary
            )
            selectionText?.setTextColor(ContextCompat.getColor(context, R.color.payu_color_0d1b2e))
            titleText?.setTextColor(ContextCompat.getColor(context, R.color.payu_color_0d1b2e))
            // Moves focus to focusLayout after the colors are set.
            focusLayout?.requestFocus()
        } else {
            // Losing focus calls the two-argument overload, which passes no primary color or color
            // resource.
            ViewUtils.updateStrokeColor(context, inputContainer)
        }
    }

    fun updateSelectionText(text: String?) {
        selectionText?.text = text
    }

    fun updateHelperText(s: String?) {
        helperText?.text = s
    }

    fun setSelectionText(text: String?) {
        selectionText?.text = text
    }

    fun setHelperText(s: String?) {
        helperText?.text = s
    }

    fun setHelperVisible(isVisible: Boolean) {
        if (isVisible) {
            helperText?.visibility = View.VISIBLE
        } else {
            helperText?.visibility = View.GONE
        }
    }

    /**
     * Does not style anything directly; the value flows through emiTenureFocused to its observer,
     * which calls applyFocusColors.
     */
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        viewModel?.emiTenureFocused?.value = hasFocus
    }


    fun resetStyle(list: ArrayList<*>?) {
        applyFieldStyle(false)
    }

    fun setHintVisible(show :Boolean) {
        if (show) {
            hintText?.visibility = View.VISIBLE
        } else {
            hintText?.visibility = View.GONE
        }
    }

    /**
     * Requests focus on the container, then records layout_emi_tenure as the sheet layout before
     * asking the model to show the bottom sheet.
     */
    override fun onClick(v: View) {
        inputContainer?.requestFocus()
        viewModel?.bottomSheetLayoutId?.value = R.layout.layout_emi_tenure
        viewModel?.showBottomSheet()
    }

    /**
     * The observers live as long as [owner].
     */
    fun observeViewModel(model: CardBaseViewModel?, context: Context, owner: LifecycleOwner) {
        // Nothing is registered when model is null. Each observer receives the current value once
        // the owner is started.
        model?.emiTenureDisabled?.observe(
            owner,
            Observer<Boolean> { disable -> setFieldsDisabled(disable) })
        model?.emiTenureFocused?.observe(
            owner,
            Observer<Boolean> { hasFocus -> applyFocusColors(context, hasFocus) })
        model?.emiHelperText?.observe(
            owner,
            Observer<String?> { s -> setHelperText(s) })
        model?.emiSelectionText?.observe(
            owner,
            Observer<String?> { text -> setSelectionText(text) })
        model?.emiTenureText?.observe(
            owner,
            Observer<String?> { text -> onTextIgnored(text) })
        model?.emiOptionList?.observe(
            owner,
            Observer<ArrayList<*>> { list -> resetStyle(list) })
        model?.showEmiHelperText?.observe(
            owner,
            Observer<Boolean> { isVisible -> setHelperVisible(isVisible) })
        model?.emiSelectionText?.observe(
            owner,
            Observer<String?> { text -> updateSelectionText(text) })
        model?.emiHelperText?.observe(
            owner,
            Observer { s -> updateHelperText(s) })
        model?.emiTenureDisabled?.observe(
            owner,
            Observer { disable: Boolean -> setFieldsEnabled(disable) })
        model?.showEmiHint?.observe(owner, Observer { show -> setHintVisible(show) })
        model?.emiErrorText?.observe(owner, Observer { errorText -> showErrorText(errorText) })

    }

    fun onTextIgnored(text: String?) {

    }

    fun showErrorText(errorMessage: String?) {
        // Only null hides the error; an empty string still makes the view visible with blank text.
        if (errorMessage != null) {
            errorText?.text = errorMessage
            errorText?.visibility = View.VISIBLE
        } else {
            errorText?.visibility = View.GONE
        }
    }

}
