/*
 * Loops an animated vector drawable: when one run ends, a restart is posted to the view's message
 * queue, so it begins after the end callback has returned.
 */
package com.payu.threedsui.utils

import android.graphics.drawable.Drawable
import androidx.appcompat.widget.AppCompatImageView
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat

class RestartAnimationCallback(
    private val view: AppCompatImageView,
    private val compat: AnimatedVectorDrawableCompat
) : Animatable2Compat.AnimationCallback() {
    override fun onAnimationEnd(drawable: Drawable?) {
        view.post {
            startAnimation(compat)
        }
    }

    private fun startAnimation(compat: AnimatedVectorDrawableCompat) {
        compat.start()
    }

}
