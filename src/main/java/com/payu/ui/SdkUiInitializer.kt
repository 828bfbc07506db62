package com.payu.ui

import android.content.Context
import android.content.Intent
import com.payu.base.models.BaseApiLayer
import com.payu.ui.view.activities.CheckoutActivity
import com.payu.ui.viewmodel.CardPaymentViewModel

/** What the checkout screens share with the engine: the engine itself and the open host. */
object SdkUiInitializer {
    /** The engine of the open checkout, set by the entry. */
    @JvmField
    var apiLayer: BaseApiLayer? = null

    /** The host activity's view model while it is open: payment states are shown through it. */
    internal var checkoutViewModel: CardPaymentViewModel? = null

    /**
     * Returns the same nullable value as the field.
     */
    fun getApiLayer(): BaseApiLayer? = apiLayer

    /** Opens the host activity, which lists the options the engine fetched. */
    fun openCheckout(context: Context) {
        // NEW_TASK lets a non-activity context start the screen. Without it, that start throws.
        context.startActivity(Intent(context, CheckoutActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
