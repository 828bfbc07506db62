/*
 * Drives the add-card screen end to end: each test launches the checkout with the shopper
 * credential, taps one payment row, fills the card fields and pays, then checks what the gateway
 * server recorded and what the merchant listener received. The file's helpers read and write views
 * through `activity`. `tap` spaces clicks apart on the looper clock. `pay` counts `results` before
 * paying so it waits only for the new result. The screen must be open before any field helper is
 * called, because each one fails the test through `!!` when the view is missing.
 */
package com.payu.ui

import android.os.Looper.getMainLooper
import android.text.InputFilter
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.models.InternalConfig
import com.payu.cardscanner.PayU
import com.payu.ui.model.widgets.RoundedCornerBottomSheet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The card screen, opened from the host's rows against the gateway stand-in, paying through the engine. */
class AddCardScreenTest : CheckoutScreenTest(resetClicks = true) {
    /** Opens the checkout and taps its row [row]: 0 the saved card, 2 Cards, 6 Sodexo. */
    private fun open(row: Int) {
        // An empty extras map is passed rather than null; after the row click the main looper is
        // drained so the next screen is in place before the test touches it.
        launch(userCredential = SHOPPER, additionalParams = HashMap()).findViewById<RecyclerView>(R.id.rvPaymentOptions).getChildAt(row).performClick()
        shadowOf(getMainLooper()).idle()
    }

    /**
     * The `!!` turns a missing view into an immediate test failure instead of a later null error.
     */
    private fun <T : View> view(id: Int): T = activity.findViewById<T>(id)!!
    private fun type(id: Int, text: String) = view<EditText>(id).setText(text)
    private fun text(id: Int) = view<TextView>(id).text.toString()
    private fun shown(id: Int) = view<View>(id).isShown

    /**
     * Advancing the looper 1001 ms before each click keeps taps in a row that far apart on the
     * looper clock; draining it afterwards lets the click's work finish.
     */
    private fun tap(v: View) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1001))
        v.performClick()
        shadowOf(getMainLooper()).idle()
    }

    /**
     * Null when no rounded bottom sheet is attached; with several, the most recently added one is
     * used.
     */
    private fun sheet(): View? = activity.supportFragmentManager.fragments.filterIsInstance<RoundedCornerBottomSheet>().lastOrNull()?.view

    private fun fillCard(number: String, cvv: String = "123") {
        type(R.id.et_add_card, number)
        type(R.id.etExpiry, "12/35")
        type(R.id.etCvv, cvv)
        // `takeIf` yields null while the button is disabled, so `await` keeps idling until the
        // entered card makes it enabled.
        await { view<View>(R.id.btnPay).isEnabled.takeIf { it } }
    }

    private fun pay(): Map<String, String> {
        // The result count is taken before the tap so the wait below ends only on a result
        // produced by this payment, not an earlier one.
        val count = results.size
        tap(view(R.id.btnPay))
        await { results.getOrNull(count) }
        // The returned map is the last payment the gateway server recorded, i.e. the form fields
        // it was sent.
        return server.checkout.payments.last()
    }

    @Test
    fun newVisaCardPaysThroughTheEngineToTheMerchant() {
        open(2)
        pickOffer("100 off on cards")
        fillCard("4111111111111111")
        // The 16 digits are shown in four groups of four, and the label shows the bank found for
        // the number.
        assertEquals(listOf("4111 1111 1111 1111", "HDFC Bank"), listOf(text(R.id.et_add_card), text(R.id.tvCardNumberLabel)))
        // Marking the offer invalid hides the offer text; payment still goes ahead below.
        SdkUiInitializer.checkoutViewModel!!.setOfferValid(false)
        assertFalse(shown(R.id.tvOfferText))
        view<View>(R.id.switchSaveCard).performClick()
        val payment = pay()
        assertTrue(results.single().contains("\"status\":\"success\""))
        // The expiry "12/35" is sent as month "12" and year "2035"; store_card is "1" because the
        // save switch was clicked.
        assertEquals(listOf("CC", "4111111111111111", "12", "2035", "123", "1"), listOf("pg", "ccnum", "ccexpmon", "ccexpyr", "ccvv", "store_card").map { payment[it] })
    }

    @Test
    fun chosenOfferShowsOnTheCardAndIsCheckedBeforePaying() {
        open(2)
        pickOffer("100 off on cards")
        // With the 100 off offer the payable amount is 1000 − 100 = ₹900.00, before any card is
        // entered.
        assertEquals("₹900.00", text(R.id.tvPayableAmount))
        fillCard("4111111111111111")
        assertEquals(listOf("100 off on cards", "₹900.00"), listOf(text(R.id.tvOfferText), text(R.id.tvPayableAmount)))
        // Picking the same offer again keeps it shown and leaves the pay button enabled.
        pickOffer("100 off on cards")
        assertTrue(shown(R.id.tvOfferText) && view<View>(R.id.btnPay).isEnabled)
        view<View>(R.id.switchSaveCard).performClick()
        assertEquals("CARD100", pay()["offer_key"])
        // The merchant's result reports the discounted debit of 900.
        assertTrue(results.single().contains("\"net_amount_debit\":900"))
    }

    @Test
    fun cardRulesFollowTheSchemeExpiryAndBank() {
        open(2)
        type(R.id.et_add_card, "378282246310005")
        // A 15-digit number gets a scheme label of its own, which the wait keys on.
        await { text(R.id.tvCardNumberLabel).takeIf { it == "American Express" } }
        // That scheme is grouped 4-6-5 rather than in fours.
        assertEquals("3782 822463 10005", text(R.id.et_add_card))
        // For this scheme the CVV field has a single length filter of 4.
        assertEquals(4, (view<EditText>(R.id.etCvv).filters.single() as InputFilter.LengthFilter).max)
        type(R.id.etCvv, "1234")
        // Typing the slash after a two-digit month leaves "12/" with no doubled separator.
        view<EditText>(R.id.etExpiry).run { setText("12"); append("/") }
        assertEquals("12/", text(R.id.etExpiry))
        // "01/20" is already past, so the expiry error shows and paying stays disabled.
        type(R.id.etExpiry, "01/20")
        assertTrue(shown(R.id.tvErrorExpiry))
        assertFalse(view<View>(R.id.btnPay).isEnabled)
        // Month 00 is not accepted; the field is cleared.
        type(R.id.etExpiry, "00/30")
        assertEquals("", text(R.id.etExpiry))
        // A wrong check digit makes an invalid number; a Yes Bank card warns that the bank is down.
        for ((number, message) in listOf("4111111111111112" to R.string.payu_invalid_card_number, "5241930000000006" to R.string.payu_bankdown)) {
            // Clearing first makes each number a fresh entry, so its lookup runs again and sets
            // the message awaited below.
            type(R.id.et_add_card, "")
            type(R.id.et_add_card, number)
            await { text(R.id.tvOfferText).takeIf { it == activity.getString(message) } }
        }
    }

    @Test
    fun unsavedCardShowsTheNudgeWhoseButtonsBothPay() {
        // Each pass relaunches the checkout, so the two payments come from separate sessions in
        // this order.
        for (button in listOf(R.id.tvContinueWithoutSaving, R.id.btnSaveCardNudgePayNow)) {
            open(2)
            fillCard("4111111111111111")
            // Paying without the save switch on opens the save-card nudge sheet instead of paying.
            tap(view(R.id.btnPay))
            val count = results.size
            tap(sheet()!!.findViewById<View>(button)!!)
            await { results.getOrNull(count) }
        }
        // Continuing without saving sends no store_card; the nudge's pay button sends store_card
        // "1".
        assertEquals(listOf(null, "1"), server.checkout.payments.map { it["store_card"] })
    }

    @Test
    fun vaultModeCompletesTheSavedNumber() {
        open(0)
        pickOffer("100 off on cards")
        // Row 0 is the saved card, so the partial-number field replaces the full card-number
        // field.
        assertTrue(shown(R.id.rlCardNumbergv) && !shown(R.id.rlCardNumber))
        type(R.id.etAddCardGv, "411111110003")
        // Twelve typed digits are grouped 4-4-4.
        assertEquals("4111 1111 0003", text(R.id.etAddCardGv))
        type(R.id.etExpiry, "12/35")
        type(R.id.etCvv, "123")
        await { view<View>(R.id.btnPay).isEnabled.takeIf { it } }
        // The 12 typed digits are completed by four more from the saved card into the 16-digit
        // number sent as ccnum.
        assertEquals("4111111100034613", pay()["ccnum"])
        // The chosen offer was checked for the whole number.
        assertEquals("4111111100034613", server.requests.last { it.params["command"] == "check_offer_details" }.params["var4"])
    }

    @Test
    fun sodexoAsksForTheNameOnCardAndPaysBySodexo() {
        open(6)
        pickOffer("100 off on cards")
        // Row 6 asks for the name on the card.
        assertTrue(shown(R.id.llNameOnCard))
        type(R.id.et_add_card, "6375130000000009")
        type(R.id.etExpiry, "12/35")
        type(R.id.etCvv, "123")
        await { text(R.id.tvCardNumberLabel).takeIf { it == "Sodexo" } }
        // Number, expiry and CVV alone do not enable paying here; the name is also required.
        assertFalse(view<View>(R.id.btnPay).isEnabled)
        type(R.id.etNameOnCard, "Asha Rao")
        view<View>(R.id.switchSaveCard).performClick()
        tap(view(R.id.btnPay))
        // After this tap the chosen offer has been cleared, so the payment made by `pay` goes
        // without it.
        assertEquals(null, InternalConfig.offerInfo)
        // This row pays with pg CASH, its own bank code and the typed name as ccname.
        assertEquals(listOf("CASH", "SODEXO", "Asha Rao"), pay().let { listOf(it["pg"], it["bankcode"], it["ccname"]) })
    }

    @Test
    fun emiSwitchOpensTheTenureSheetAndTheChosenPlanPays() {
        open(2)
        fillCard("4111111111111111")
        // The EMI switch is offered once a card is filled in.
        assertTrue(shown(R.id.rlSwitchEmi))
        view<View>(R.id.switchSaveCard).performClick()
        view<View>(R.id.switchEmiLayout).performClick()
        // Turning EMI on disables paying until a tenure is chosen.
        assertFalse(view<View>(R.id.btnPay).isEnabled)
        tap(view(R.id.rlEmiInstallment))
        // The tenure sheet lists two plans; the wait ends once both rows are laid out.
        val tenures = await { sheet()?.findViewById<RecyclerView>(R.id.rvEmiTenures)?.takeIf { it.childCount == 2 } }
        tap(tenures.getChildAt(0))
        await { text(R.id.tvEmiInterest).takeIf { it.isNotEmpty() } }
        // Choosing a tenure dismisses the sheet.
        assertEquals(null, sheet())
        assertEquals("3 months at 13.0% p.a.", text(R.id.tvSelectInstallment))
        assertTrue(view<View>(R.id.btnPay).isEnabled)
        view<View>(R.id.switchEmiLayout).performClick()
        // Turning EMI off drops the interest and the amount returns to ₹1000.00; turning it on
        // again restores the chosen plan.
        assertEquals("₹1000.00", text(R.id.tvPayableAmount))
        view<View>(R.id.switchEmiLayout).performClick()
        // The EMI payment's bank code carries the 3-month tenure.
        assertEquals(listOf("EMI", "EMIHDFC3"), pay().let { listOf(it["pg"], it["bankcode"]) })
    }

    @Test
    fun cameraFillsNumberAndExpiryFromTheScanner() {
        open(2)
        // With no scanned text the camera tap yields only a toast.
        PayU.cameraView = null
        tap(view(R.id.iv_camera_image))
        assertEquals("No card found", ShadowToast.getTextOfLatestToast())
        PayU.cameraView = "HDFC BANK 4111 1111 1111 1111 VALID THRU 12/35 ASHA RAO"
        tap(view(R.id.iv_camera_image))
        // The scanned number is grouped in fours, and the expiry is filled as "1235" with no
        // slash.
        assertEquals(listOf("4111 1111 1111 1111", "1235"), listOf(text(R.id.et_add_card), text(R.id.etExpiry)))
        // Focus moves to the CVV, the one field the scan does not fill.
        assertTrue(view<View>(R.id.etCvv).hasFocus())
    }
}
