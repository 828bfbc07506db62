/*
 * Keeps an animated vector drawable looping: once registered as its animation callback, it starts
 * the drawable again each time a run ends.
 */
package com.payu.otpassist.utils

import android.graphics.drawable.Drawable
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat

/** Restarts the loader animation whenever it ends. */
class AnimationEndCallback(private val compat: AnimatedVectorDrawableCompat) :
    Animatable2Compat.AnimationCallback() {
    override fun onAnimationEnd(drawable: Drawable?) {
        compat.start()
    }
}
