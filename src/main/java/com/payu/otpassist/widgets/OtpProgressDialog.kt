/*
 * Shows a full-screen progress dialog whose layout holds a message view and an animated loader
 * image. The constructor inflates and installs the layout, puts an animated vector drawable on the
 * loader image and starts it at once, so the animation is already running before show is called.
 * Callers can reach the loader through progressImage.
 */
package com.payu.otpassist.widgets

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.payu.otpassist.R
import com.payu.otpassist.utils.AnimationEndCallback

class OtpProgressDialog(context: Context, view: View?) :
    Dialog(context, R.style.Theme_AppCompat_Light_NoActionBar) {

    var progressImage: AppCompatImageView? = null
    private val activity: Activity
    private val contentView: View?

    init {
        // The context must be an Activity; any other Context makes this cast throw
        // ClassCastException before anything is inflated.
        activity = context as Activity
        val inflater = LayoutInflater.from(context)
        contentView = inflater.inflate(
            R.layout.payu_prog_dialog_otpassist,
            null,
            false
        )
        contentView?.let {
            setContentView(it)
            (it.findViewById<View>(R.id.tvMessage) as? TextView)?.apply {

            }
            progressImage = (it.findViewById<View>(R.id.upi_payu_loader) as? AppCompatImageView)
            progressImage?.let { pi ->
                val rotation = AnimatedVectorDrawableCompat.create(activity, R.drawable.payu_loader)
                // If the drawable could not be created, the image is set to null and the apply
                // block below is skipped, so no animation runs.
                pi.setImageDrawable(rotation)

                // Restart the loader animation whenever it ends
                rotation?.apply {
                    registerAnimationCallback(
                        AnimationEndCallback(this)
                    )
                    start()
                }
            }
        }
        // The back button cancels the dialog, but a touch outside its content does not.
        setCancelable(true)
        setCanceledOnTouchOutside(false)

    }
}
