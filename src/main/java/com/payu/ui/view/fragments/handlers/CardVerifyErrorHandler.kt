package com.payu.ui.view.fragments.handlers

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.payu.ui.R
import com.payu.ui.viewmodel.CardBaseViewModel

/**
 * Handles binding and observing the verify error layout.
 * Single deterministic flow:
 * LiveData → Handler → Views
 */
internal class CardVerifyErrorHandler(
    val cardBaseViewModel: CardBaseViewModel
) {

    /**
     * Both views stay null until bindViews runs. Updates before then only change state on non-null
     * views.
     */
    var verifyErrorLayout: LinearLayout? = null
    var verifyErrorText: TextView? = null

    /**
     * Bind views
     */
    fun bindViews(rootView: View) {
        verifyErrorText = rootView.findViewById(R.id.tvVerifyError)
        verifyErrorLayout = rootView.findViewById(R.id.layoutVerifyError)
    }

    /**
     * Observe verification error
     */
    fun observeVerifyError(owner: LifecycleOwner) {

        // Call bindViews first, because the current LiveData value is delivered once the owner is
        // started.
        cardBaseViewModel.verifyErrorText.observe(
            owner,
            Observer { errorMessage ->
                applyVerifyErrorState(errorMessage)
            }
        )
    }

    /**
     * Show / hide error UI
     */
    private fun applyVerifyErrorState(errorMessage: String?) {

        // Null and empty are treated alike, and both hide the whole layout.
        if (!errorMessage.isNullOrEmpty()) {

            verifyErrorLayout?.visibility = View.VISIBLE
            verifyErrorText?.text = errorMessage

        } else {

            verifyErrorLayout?.visibility = View.GONE

        }
    }
}
