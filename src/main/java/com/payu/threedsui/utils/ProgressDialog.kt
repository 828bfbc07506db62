/*
 * Shows a full-screen loading dialog whose image plays an animated vector logo that starts again
 * each time it ends. The constructor inflates the layout, finds the loader image and hands it to
 * loadAnimatedLogo. That method registers a RestartAnimationCallback before it starts the
 * animation.
 */
package com.payu.threedsui.utils

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import androidx.annotation.DrawableRes
import androidx.appcompat.R
import androidx.appcompat.widget.AppCompatImageView
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat

class ProgressDialog(context: Context) : Dialog(context, R.style.Theme_AppCompat_Light_NoActionBar) {

    init {
        val view =
            LayoutInflater.from(context).inflate(com.payu.threedsui.R.layout.custom_progress_dialog, null, false)
        this.setContentView(view)
        val loaderImageView =
            view.findViewById<View>(com.payu.threedsui.R.id.payu_progress_loader) as AppCompatImageView
        loadAnimatedLogo(loaderImageView, com.payu.threedsui.R.drawable.threeds_payu_logo)
        // Back dismisses the dialog, but a touch outside it does not.
        setCancelable(true)
        setCanceledOnTouchOutside(false)
    }

    fun loadAnimatedLogo(view: AppCompatImageView, @DrawableRes drawableRes: Int) {
        // create can return null; the safe calls then leave the image empty and start nothing.
        val drawable = AnimatedVectorDrawableCompat.create(view.context, drawableRes)
        //Added to repeat the logo
        drawable?.registerAnimationCallback(RestartAnimationCallback(view, drawable))
        view.setImageDrawable(drawable)
        drawable?.start()
    }
}
