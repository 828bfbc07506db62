/*
 * Exercises the EMI tenure screen for credit, debit and cardless plans: `open` launches the
 * checkout, walks the EMI list to a type and bank, and asserts exactly which input fields show.
 * Helpers then fill fields and pay. `pay` waits for the button to enable, taps it, requires a
 * success result and returns the fields the gateway server recorded. `tap` idles 1001 ms before
 * each click so taps are spaced apart on the looper clock. Field lookups use the container
 * fragment's view, so `open` must run before them.
 */
package com.payu.ui

import android.os.Looper.getMainLooper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.models.InternalConfig
import com.payu.ui.model.widgets.RoundedCornerBottomSheet
import com.payu.ui.view.fragments.EmiTenureFragment
import com.payu.ui.viewmodel.CardPaymentViewModel
import com.payu.ui.viewmodel.EmiTenuresViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The EMI screen in its five states, reached through the host's EMI lists against the gateway stand-in. */
class EmiScreenTest : CheckoutScreenTest(resetClicks = true) {
    /**
     * Rows may not be laid out yet, so the row is awaited by name before the click.
     */
    private fun tapRow(name: String) = await { screen().findViewById<RecyclerView>(R.id.rvAllBanks)?.rows()?.firstOrNull { it.name() == name } }.performClick()

    /** Opens the checkout, then the EMI list, the EMI [type] and its [bank]; [fields] are shown in that order, and only they. */
    private fun open(type: String, bank: String, vararg fields: Int) {
        // An empty extras map and no user credential: no saved options are listed.
        launch(additionalParams = HashMap()).findViewById<RecyclerView>(R.id.rvPaymentOptions)!!.rows().first { it.name() == "EMI" }.performClick()
        tapRow(type)
        tapRow(bank)
        // The wait ends when the tenure fragment has replaced the lists.
        await { activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer) as? EmiTenureFragment }
        val all = listOf(R.id.et_add_card, R.id.et_bajaj_card_no, R.id.etExpiry, R.id.etMobileNumber, R.id.etPanNumber)
        // Compares the visible subset in list order, so an extra or missing field fails the test.
        assertEquals(fields.toList(), all.filter { screen().findViewById<View>(it)?.isShown == true })
        assertEquals(bank, text(R.id.tvFooterEmiName))
    }

    /**
     * Looks views up in the screen fragment's view, not the whole activity.
     */
    private fun <T : View> view(id: Int): T = screen().findViewById<T>(id)!!
    private fun type(id: Int, text: String) = view<EditText>(id).setText(text)
    private fun text(id: Int) = view<TextView>(id).text.toString()
    private fun payEnabled() = view<View>(R.id.btnPay).isEnabled

    private fun tap(v: View) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1001))
        v.performClick()
        shadowOf(getMainLooper()).idle()
    }

    private fun pay(): Map<String, String> {
        await { payEnabled().takeIf { it } }
        tap(view(R.id.btnPay))
        // A result without a success status fails here, before the recorded payment is read.
        assertTrue(await { results.lastOrNull() }.contains("\"status\":\"success\""))
        return server.checkout.payments.last()
    }

    private fun fillCard() {
        type(R.id.et_add_card, "4111111111111111")
        type(R.id.etExpiry, "12/35")
        type(R.id.etCvv, "123")
    }

    @Test
    fun creditCardPaysByTheTenureChosenInTheSheet() {
        open("Credit Card EMI", "HDFC Bank", R.id.et_add_card, R.id.etExpiry)
        // The screen starts on the first plan.
        assertEquals("3 months at 13.0% p.a.", text(R.id.tvSelectInstallment))
        fillCard()
        tap(view(R.id.rlEmiInstallment))
        val sheet = await { activity.supportFragmentManager.fragments.filterIsInstance<RoundedCornerBottomSheet>().lastOrNull()?.view }
        // The second row is the 6-month plan.
        tap(sheet.findViewById<RecyclerView>(R.id.rvEmiTenures)!!.getChildAt(1))
        assertEquals("6 months at 14.0% p.a.", text(R.id.tvSelectInstallment))
        // 1000 at 14% over 6 months is ₹173.54 a month and ₹41.23 interest.
        await { text(R.id.tvEmiInterest).takeIf { it == "₹173.54 per month, ₹41.23 interest" } }
        // The payable amount adds that interest: 1000 + 41.23 = ₹1041.23.
        assertEquals("₹1041.23", activity.findViewById<TextView>(R.id.tvPayableAmount)!!.text.toString())
        assertEquals(listOf("EMI", "EMIHDFC6", "4111111111111111", "12", "2035"), pay().let { p -> listOf("pg", "bankcode", "ccnum", "ccexpmon", "ccexpyr").map { p[it] } })
    }

    @Test
    fun noCostOfferRecalculatesTheTenureAmounts() {
        open("Credit Card EMI", "HDFC Bank", R.id.et_add_card, R.id.etExpiry)
        // The default 3-month plan is ₹340.58 a month and ₹21.74 interest.
        await { text(R.id.tvEmiInterest).takeIf { it == "₹340.58 per month, ₹21.74 interest" } }
        InternalConfig.offerInfo = SdkUiInitializer.apiLayer!!.checkoutOptions!!.offers.first { it.isNoCostEmi }
        // Setting the offer directly is not enough; `onOfferChanged` makes the screen recompute.
        ViewModelProvider(activity).get(CardPaymentViewModel::class.java).onOfferChanged()
        // With no-cost EMI the interest is zero and each month is 1000 / 3 = ₹333.33.
        await { text(R.id.tvEmiInterest).takeIf { it == "₹333.33 per month, ₹0.00 interest" } }
        assertTrue(view<View>(R.id.tvNoCostEmi).isShown)
        fillCard()
        assertEquals("NOCOSTEMI", pay()["offer_key"])
    }

    @Test
    fun offerListReturnGivesOneSheetPerTap() {
        open("Credit Card EMI", "HDFC Bank", R.id.et_add_card, R.id.etExpiry)
        fillCard()
        await { payEnabled().takeIf { it } }
        pickOffer("No cost EMI")
        tap(view(R.id.rlEmiInstallment))
        // After returning from the offer list, one tap opens exactly one tenure sheet.
        assertEquals(1, activity.supportFragmentManager.fragments.count { it is RoundedCornerBottomSheet })
        // Back off the screen, nothing observes its model any more.
        val model = ViewModelProvider(activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer)!!)[EmiTenuresViewModel::class.java]
        activity.supportFragmentManager.popBackStack()
        shadowOf(getMainLooper()).idle()
        // Once the screen is popped, none of its model's live data is observed.
        assertFalse(listOf(model.dismissBottomSheet, model.emiOptionList, model.expiryToolTip).any { it.hasObservers() })
    }

    @Test
    fun debitCardWaitsForTheBankToKnowTheMobile() {
        open("Debit Card EMI", "HDFC Bank Debit", R.id.et_add_card, R.id.etExpiry, R.id.etMobileNumber)
        fillCard()
        type(R.id.etMobileNumber, "9123456789")
        // The server marks this mobile number ineligible, which shows the error.
        await { text(R.id.tvVerifyError).takeIf { it == "This number is not eligible for EMI with HDFC Bank Debit" } }
        // Both paying and choosing a tenure stay disabled while the number is ineligible.
        assertFalse(payEnabled() || view<View>(R.id.rlEmiInstallment).isEnabled)
        type(R.id.etMobileNumber, "9876543210")
        // An eligible number lets the card pay, sending the phone and the CVV.
        assertEquals(listOf("EMIHDFCD3", "9876543210", "123"), pay().let { listOf(it["bankcode"], it["phone"], it["ccvv"]) })
    }

    @Test
    fun bajajCardNumberIsValidated() {
        open("Cardless EMI", "Bajaj Finserv", R.id.et_bajaj_card_no)
        type(R.id.et_bajaj_card_no, "4111111111111111")
        // The first number is not accepted, so paying stays disabled.
        assertFalse(payEnabled())
        type(R.id.et_bajaj_card_no, "2030401234567890")
        assertEquals(listOf("EMIBAJ3", "2030401234567890"), pay().let { listOf(it["bankcode"], it["ccnum"]) })
    }

    @Test
    fun financeCardPaysWithItsNumberAndMobile() {
        open("Cardless EMI", "HDB Financial", R.id.et_add_card, R.id.etMobileNumber)
        type(R.id.etMobileNumber, "9876543210")
        type(R.id.et_add_card, "4111111111111111")
        // This plan sends the card number and phone but no expiry.
        assertEquals(listOf("EMIHDB6", "4111111111111111", "9876543210", null), pay().let { listOf(it["bankcode"], it["ccnum"], it["phone"], it["ccexpmon"]) })
    }

    @Test
    fun cardlessChecksMobileAndPanWithAnErrorOnBlur() {
        open("Cardless EMI", "ZestMoney", R.id.etMobileNumber, R.id.etPanNumber)
        type(R.id.etMobileNumber, "9876543210")
        view<View>(R.id.etPanNumber).requestFocus()
        type(R.id.etPanNumber, "ABCDE1234")
        // Moving focus away from the 9-character PAN shows its error.
        view<View>(R.id.etMobileNumber).requestFocus()
        assertEquals("Invalid PAN number", text(R.id.tvPanNumberError))
        type(R.id.etPanNumber, "ZZZZZ9999Z")
        // This well-formed PAN is refused by the server, which shows the not-eligible message.
        await { text(R.id.tvVerifyError).takeIf { it.startsWith("This number is not eligible") } }
        type(R.id.etPanNumber, "ABCDE1234F")
        // A valid PAN lets the plan pay with the entered phone.
        assertEquals(listOf("EMIZEST3", "9876543210"), pay().let { listOf(it["bankcode"], it["phone"]) })
    }
}
