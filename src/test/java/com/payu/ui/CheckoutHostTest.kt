/*
 * Checks the checkout activity right after the engine opens it: the order and icons of its option
 * rows, and how row taps and engine payment states reach the shared `CardPaymentViewModel`. It
 * also checks how that model's charge and offer updates drive the amount bar. The shopper
 * credential makes saved options appear. The bar is read as payable plus original amount, with
 * null when the original is hidden. Offers are set directly on `InternalConfig.offerInfo` before
 * the amounts are updated.
 */
package com.payu.ui

import android.graphics.drawable.PictureDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.models.InternalConfig
import com.payu.base.models.PaymentFlowState
import com.payu.base.models.PaymentState
import com.payu.base.models.PaymentType
import com.payu.base.models.SavedCardOption
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.view.activities.CheckoutActivity
import com.payu.ui.viewmodel.CardPaymentViewModel
import com.payu.ui.viewmodel.Event
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/** The checkout host: opened by the engine's entry against the gateway stand-in, its first screen and amount bar. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CheckoutHostTest : CheckoutScreenTest() {
    private fun open() = launch(userCredential = SHOPPER)

    /**
     * Only rows currently laid out by the RecyclerView are returned.
     */
    private fun CheckoutActivity.rows(): List<View> = findViewById<RecyclerView>(R.id.rvPaymentOptions).rows()

    /**
     * The model is scoped to the activity, so it is the same instance the fragments share.
     */
    private fun CheckoutActivity.viewModel() = ViewModelProvider(this).get(CardPaymentViewModel::class.java)

    private fun CheckoutActivity.bar(): List<String?> = listOf(
        findViewById<TextView>(R.id.tvPayableAmount).text.toString(),
        findViewById<TextView>(R.id.tvOriginalAmount).takeIf { it.visibility == View.VISIBLE }?.text?.toString()
    )

    @Test
    fun openingListsSavedOptionsOnTopThenPaymentTypesWithIcons() {
        // Saved options come first, then payment types; the last row, Offers, is left out.
        val rows = open().rows().dropLast(1) // and Offers
        assertEquals(
            listOf("HDFCBANK", "shopper@okhdfc", "Cards", "Net Banking", "Wallets", "UPI", "Sodexo", "EMI"),
            rows.map { it.findViewById<TextView>(R.id.tvPaymentOptionName).text.toString() }
        )
        // Icons load asynchronously; the wait ends once every row has a drawable.
        val icons = await { rows.map { it.findViewById<ImageView>(R.id.ivPaymentOptionIcon).drawable }.takeIf { it.all { d -> d != null } } }
        // The saved card shows its scheme's logo, a type its first option's; the saved VPA and EMI have none: placeholders.
        assertEquals(listOf(true, false, true, true, true, true, true, false), icons.map { it is PictureDrawable })
        // The saved card's and the first net-banking option's logos are fetched from the gateway
        // server.
        assertTrue(server.requests.any { it.path == "/logos/VISA.svg" })
        assertTrue(server.requests.any { it.path == "/logos/HDFB.svg" })
    }

    @Test
    fun rowsAndEngineStatesGoThroughTheSharedViewModel() {
        val activity = open()
        val viewModel = activity.viewModel()
        // Row 3 is net banking; tapping it puts that option, with its five banks, into the model.
        activity.rows()[3].performClick()
        val netBanking = viewModel.paymentModel.value!!.paymentOption!!
        assertEquals(PaymentType.NB, netBanking.paymentType)
        assertEquals(5, netBanking.optionList!!.size)
        assertEquals(true, viewModel.paymentTypeSelected.value)
        // Tapping row 0 replaces it with the saved card option.
        activity.rows()[0].performClick()
        assertTrue(viewModel.paymentModel.value!!.paymentOption is SavedCardOption)

        // A payment state handed to the engine comes back to the host, under the toolbar it was given.
        val emiBank = SdkUiInitializer.apiLayer!!.checkoutOptions!!.paymentModes.first { it.type == PaymentType.EMI }.options[0].optionList!![0]
        val state = Utils.getPaymentModel(emiBank, PaymentFlowState().apply { paymentState = PaymentState.CardTenureEligibility })
        // The toolbar built with 10.0 adds that charge, so the bar reads 1000 + 10 = ₹1010.00.
        SdkUiInitializer.getApiLayer()!!.updatePaymentState(state, ViewUtils.getToolbar(activity, 10.0))
        // The state object is delivered as is, not copied.
        assertSame(state, viewModel.paymentModel.value)
        assertEquals(listOf("₹1010.00", null), activity.bar())
    }

    @Test
    fun amountBarFollowsChargesAndOfferDiscounts() {
        val activity = open()
        val viewModel = activity.viewModel()
        assertEquals(listOf("₹1000.00", null), activity.bar())
        viewModel.updateCharges(additionalCharge = 10.0, gst = 1.8, isEnachPayment = false)
        // 1000 + 10 charge + 1.8 GST gives ₹1011.80.
        assertEquals(listOf("₹1011.80", null), activity.bar())

        val offers = SdkUiInitializer.apiLayer!!.checkoutOptions!!.offers
        InternalConfig.offerInfo = offers.first { it.offerKey == "CARD100" }
        viewModel.updateCharges(900.0, 10.0, 1.8, false)
        // With the offer the payable is 900 + 10 + 1.8 = ₹911.80, and the undiscounted ₹1011.80
        // shows as the original.
        assertEquals(listOf("₹911.80", "₹1011.80"), activity.bar())
        viewModel.updateAmounts(900.0, null, 1050.0, isDiscountApplied = true)
        // With the discount applied, the payable is ₹950.00: the ₹1050.00 original less the 100
        // offer.
        assertEquals(listOf("₹950.00", "₹1050.00"), activity.bar())
        viewModel.updateOfferAmounts(isOfferValid = true)
        // Recomputing for a valid offer with no extra charge gives ₹900.00 against ₹1000.00.
        assertEquals(listOf("₹900.00", "₹1000.00"), activity.bar())
        // A cashback is paid back later: the amount stays whole.
        InternalConfig.offerInfo = offers.first { it.offerType == "CASHBACK" }
        viewModel.updateOfferAmounts(additionalCharge = 5.0, isOfferValid = true)
        // With a cashback only the charge is added: 1000 + 5 = ₹1005.00, and no original is shown.
        assertEquals(listOf("₹1005.00", null), activity.bar())

        // A valid offer goes on to payment; an invalid one is dropped.
        val events = ArrayList<Event<Boolean>>()
        viewModel.paymentEvent.observeForever { it?.let(events::add) }
        viewModel.setOfferValid(true)
        // Marking the offer valid emits one payment event.
        assertEquals(1, events.size)
        viewModel.updateOfferValidity(false)
        assertNull(InternalConfig.offerInfo)
        assertFalse(viewModel.showChangeOffer.value!!)
        // Invalidating clears the offer and hides the change option without emitting another
        // event.
        assertEquals(1, events.size)
    }
}
