/*
 * Holds at most one snackbar, progress dialog and tooltip at a time in its fields. Showing a
 * progress dialog or tooltip first hides the current one, and the matching hide methods dismiss
 * the view and clear the field. Merchant colours arrive as strings and are parsed with
 * Color.parseColor, which throws IllegalArgumentException on unparseable text. An empty or null
 * colour falls back to a resource. Keyboard calls go through the system InputMethodManager using a
 * view's window token.
 */
package com.payu.ui.model.utils

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.CycleInterpolator
import android.view.animation.TranslateAnimation
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.google.android.material.snackbar.Snackbar
import com.payu.base.models.PayUToolbar
import com.payu.threedsui.utils.ProgressDialog
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.models.ToolTipModel

/** View helpers the checkout screens share: colours, keyboard, snackbar, progress, tooltips. */
object ViewUtils {
    /**
     * Kept so dismissSnackBar, which NetworkManager calls when the connection returns, can remove
     * it.
     */
    private var snackbar: Snackbar? = null
    /**
     * The single progress dialog. showProgressDialog replaces it and hideProgressDialog clears it.
     */
    private var progressDialog: ProgressDialog? = null
    /**
     * The single open tooltip. showToolTip replaces it and hideToolTip clears it.
     */
    private var toolTip: PopupWindow? = null

    /** The merchant's primary colour, else the colour resource [fallbackRes]. */
    private fun color(context: Context, primaryColor: String?, fallbackRes: Int): Int =
        if (primaryColor.isNullOrEmpty()) ContextCompat.getColor(context, fallbackRes) else Color.parseColor(primaryColor)

    /** The field's default rounded stroke. */
    fun updateStrokeColor(context: Context, view: RelativeLayout?) {
        // Puts back a fresh copy of the default drawable, dropping any coloured stroke set by
        // setStroke.
        view?.background = ContextCompat.getDrawable(context, R.drawable.payu_rounded_corner_image_for_edittext)
    }

    /** The field's rounded stroke in the colour resource [colorRes]. */
    fun updateStrokeColor(context: Context, view: RelativeLayout?, colorRes: Int) =
        setStroke(context, view, ContextCompat.getColor(context, colorRes))

    /** The field's rounded stroke in the primary colour, or [fallbackRes] when none is configured. */
    fun updateStrokeColor(context: Context, view: RelativeLayout?, primaryColor: String?, fallbackRes: Int) =
        setStroke(context, view, color(context, primaryColor, fallbackRes))

    private fun setStroke(context: Context, view: RelativeLayout?, color: Int) {
        // mutate() gives this view its own drawable state, so changing the stroke does not
        // recolour other views that loaded the same resource.
        val drawable = ContextCompat.getDrawable(context, R.drawable.payu_rounded_corner_image_for_edittext)?.mutate() as? GradientDrawable
        // The stroke width is the display density truncated to whole pixels, with a minimum of 1.
        // For example, density 2.75 gives 2 px and 0.75 gives 1 px.
        drawable?.setStroke(context.resources.displayMetrics.density.toInt().coerceAtLeast(1), color)
        view?.background = drawable
    }

    fun updateTextColor(context: Context, view: TextView?, primaryColor: String?, fallbackRes: Int) {
        view?.setTextColor(color(context, primaryColor, fallbackRes))
    }

    fun updateBackgroundColor(context: Context, button: Button?, primaryColor: String?, fallbackRes: Int) {
        // A background tint recolours the button while keeping its shape drawable.
        button?.let { ViewCompat.setBackgroundTintList(it, ColorStateList.valueOf(color(context, primaryColor, fallbackRes))) }
    }

    /** The merchant's text colour on the button; the layout's when none is configured. */
    fun updateButtonTextColor(button: Button?, baseTextColor: String?) {
        // With no colour configured, the layout's text colour stays unchanged.
        if (!baseTextColor.isNullOrEmpty()) button?.setTextColor(Color.parseColor(baseTextColor))
    }

    /** Shows [text] at the bottom of [activity] with the drawable [icon] before it. */
    fun showSnackBar(text: String?, icon: Int, activity: Activity?) {
        activity ?: return
        // The snackbar is attached to the activity's content root with LENGTH_LONG, and a null
        // text is shown as empty.
        snackbar = Snackbar.make(activity.findViewById(android.R.id.content), text ?: "", Snackbar.LENGTH_LONG).apply {
            view.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.apply {
                // The icon goes on the start side of the text. Zeros mean no drawable on the other
                // sides.
                setCompoundDrawablesRelativeWithIntrinsicBounds(icon, 0, 0, 0)
                compoundDrawablePadding = resources.getDimensionPixelSize(R.dimen.payu_dimen_8dp)
            }
            show()
        }
    }

    fun dismissSnackBar() {
        snackbar?.dismiss()
        snackbar = null
    }

    /**
     * True only when there is an active network and it reports connected. No active network gives
     * false.
     */
    @Suppress("DEPRECATION")
    fun isInternetAvailable(context: Context): Boolean =
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true

    private fun inputMethodManager(context: Context) =
        context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

    fun hideSoftKeyboard(activity: Activity?) {
        activity ?: return
        // When nothing has focus, the decor view's token is used so the window's keyboard can
        // still be hidden.
        val view = activity.currentFocus ?: activity.window.decorView
        inputMethodManager(activity).hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun hideSoftKeyboard(view: View) {
        inputMethodManager(view.context).hideSoftInputFromWindow(view.windowToken, 0)
    }

    /** Hides the keyboard open for [editText], or for the activity's window when there is none. */
    fun hideSoftKeyboardFromToken(activity: Activity, editText: EditText?) {
        inputMethodManager(activity).hideSoftInputFromWindow((editText ?: activity.window.decorView).windowToken, 0)
    }

    fun showSoftKeyboard(view: View) {
        // Focus is requested first, since showSoftInput acts on the focused view.
        view.requestFocus()
        inputMethodManager(view.context).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    /** Shows the keyboard for the activity's focused field. */
    fun showSoftKeyboard(activity: Activity) {
        activity.currentFocus?.let { showSoftKeyboard(it) }
    }

    fun showProgressDialog(context: Context?) {
        context ?: return
        // Hiding first keeps at most one dialog on screen and referenced.
        hideProgressDialog()
        progressDialog = ProgressDialog(context).apply { show() }
    }

    fun hideProgressDialog() {
        progressDialog?.dismiss()
        progressDialog = null
    }

    /** Keeps [overlay] as tall as [layout] on every layout pass; the listener is returned to remove it. */
    fun attachViewTreeListener(layout: LinearLayout?, overlay: View?): ViewTreeObserver.OnGlobalLayoutListener? {
        layout ?: return null
        // The height is written only when it differs, because assigning layoutParams requests
        // another layout, which would fire this listener again on every pass.
        val listener = ViewTreeObserver.OnGlobalLayoutListener {
            overlay?.layoutParams?.let {
                if (it.height != layout.height) {
                    it.height = layout.height
                    overlay.layoutParams = it
                }
            }
        }
        layout.viewTreeObserver.addOnGlobalLayoutListener(listener)
        // Callers must keep this listener and pass it to removeViewTreeListener, otherwise it
        // stays attached to the layout's observer.
        return listener
    }

    fun removeViewTreeListener(listener: ViewTreeObserver.OnGlobalLayoutListener?, layout: LinearLayout?) {
        if (listener != null) layout?.viewTreeObserver?.removeOnGlobalLayoutListener(listener)
    }

    fun enableView(button: Button?) {
        button?.isEnabled = true
        button?.alpha = 1f
    }

    fun disableView(button: Button?) {
        button?.isEnabled = false
        // The half alpha gives the disabled look, and enableView restores full opacity.
        button?.alpha = 0.5f
    }

    fun changeProgressBarColor(progressBar: ProgressBar?, color: String?) {
        if (!color.isNullOrEmpty()) progressBar?.indeterminateTintList = ColorStateList.valueOf(Color.parseColor(color))
    }

    /** The title bar of a payment screen: the app's name and the order amount with [additionalCharge]. */
    fun getToolbar(context: Context, additionalCharge: Double?): PayUToolbar {
        // An unreadable amount becomes null, and formatAmount then returns "". For example, amount
        // "500" with a charge of 20.5 gives "520.5", shown as "₹520.50".
        val amount = SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.toDoubleOrNull()
        return PayUToolbar(
            context.applicationInfo.loadLabel(context.packageManager).toString(),
            Utils.formatAmount(amount?.plus(additionalCharge ?: 0.0)?.toString())
        )
    }

    fun shakeAnimationInView(view: TextView) {
        // The view moves 10 px to the right, and CycleInterpolator(5) makes it swing back and
        // forth five times within 500 ms.
        view.startAnimation(TranslateAnimation(0f, 10f, 0f, 0f).apply {
            duration = 500
            interpolator = CycleInterpolator(5f)
        })
    }

    /** Shows the model's text by [icon] (below [anchor] when given). */
    fun showTextToolTip(activity: Activity, icon: ImageView, anchor: View?, toolTipModel: ToolTipModel) =
        showToolTip(TextView(activity).apply { text = toolTipModel.text }, anchor ?: icon)

    /** Shows the model's image by [icon] (below [anchor] when given). */
    fun showImageToolTip(activity: Activity, icon: ImageView, anchor: View?, toolTipModel: ToolTipModel) =
        showToolTip(ImageView(activity).apply { toolTipModel.image?.let { setImageResource(it) } }, anchor ?: icon)

    private fun showToolTip(content: View, anchor: View) {
        // Only one tooltip is shown at a time.
        hideToolTip()
        val padding = content.resources.getDimensionPixelSize(R.dimen.payu_dimen_8dp)
        content.setPadding(padding, padding, padding, padding)
        // A background drawable is set, which PopupWindow needs on older platform versions for an
        // outside touch to dismiss it. The elevation reuses the padding in pixels.
        toolTip = PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            setBackgroundDrawable(ColorDrawable(Color.WHITE))
            elevation = padding.toFloat()
            isOutsideTouchable = true
            // Opens below the anchor, aligned to its end edge.
            showAsDropDown(anchor, 0, 0, Gravity.END)
        }
    }

    fun hideToolTip() {
        toolTip?.dismiss()
        // Cleared so a later hide or show does not act on a dismissed window.
        toolTip = null
    }
}
