/*
 * Covers the net-banking list and its offer and mandate flows: each test opens the checkout,
 * optionally picks an offer or passes SI parameters, opens the net-banking row and waits for the
 * bank list. Rows are found by their shown names. Waits go through `await`, which this class sets
 * to advance the looper 20 ms at a time. Payments are checked twice: once as the JSON handed to
 * the merchant through `results`, and once as the fields recorded by the gateway server.
 * `openNetBanking` must run first, because `screen()` needs the fragment in the container.
 */
package com.payu.ui

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.models.InternalConfig
import com.payu.base.models.PayUSIParams
import com.payu.ui.view.fragments.AddNetBankingDetailsFragment
import com.payu.ui.viewmodel.NetBankingViewModel
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.Duration

/** The bank lists, the offers and the e-NACH bank-account form, in the host opened against the gateway stand-in. */
class BankListsTest : CheckoutScreenTest(Duration.ofMillis(20)) {
    /** Opens the checkout and its net-banking list. */
    private fun openNetBanking(si: PayUSIParams? = null, offer: String? = null) {
        // Extras are sent only for a mandate, where udf1 goes along with the SI parameters;
        // otherwise they are null.
        val first = launch(additionalParams = si?.let { hashMapOf("udf1" to "u1") }, si = si).findViewById<RecyclerView>(R.id.rvPaymentOptions)
        // Picking an offer first opens the Offers row, waits for its four offers and taps the one
        // titled `offer`, which returns to the option list.
        offer?.let { first.rows().first { it.name() == "Offers" }.performClick(); await { list().takeIf { it.size == 4 } }.first { it.name(R.id.tvOfferTitle) == offer }.performClick() }
        first.rows().first { it.name() == "Net Banking" }.performClick()
        // Ready once the all-banks list has laid out at least one row.
        await { screen().findViewById<RecyclerView>(R.id.rvAllBanks).takeIf { it.childCount > 0 } }
    }

    private fun list(id: Int = R.id.rvAllBanks) = screen().findViewById<RecyclerView>(id).rows()
    private fun row(name: String) = list().first { it.name() == name }
    /**
     * Checks the view's own visibility flag only, not whether its parents are shown.
     */
    private fun shown(id: Int) = screen().findViewById<View>(id).visibility == View.VISIBLE
    /**
     * Pairs the payable amount with the original amount, or null for whichever is hidden; e.g.
     * ["₹950.00", "₹1000.00"] under a 50 off offer.
     */
    private fun bar() = listOf(R.id.tvPayableAmount, R.id.tvOriginalAmount).map { id ->
        activity.findViewById<TextView>(id).takeIf { it.visibility == View.VISIBLE }?.text?.toString()
    }

    private fun search(query: String) = screen().findViewById<SearchView>(R.id.searchView).setQuery(query, false)

    /**
     * Waits until the dialog with this tag is attached and has made its view.
     */
    private fun sheet(manager: FragmentManager, tag: String) = await { (manager.findFragmentByTag(tag) as? DialogFragment)?.view }

    /**
     * Parses the latest merchant result as JSON, waiting until one exists.
     */
    private fun payment() = await { results.lastOrNull()?.let(::JSONObject) }

    private fun chooseOffer(title: String) {
        pickOffer(title)
        // Back on the bank list means the top-bank row exists again and all five banks are listed.
        await { screen().takeIf { it.findViewById<View>(R.id.rvTopBanks) != null && list().size == 5 } }
    }

    @Test
    fun banksListedWithTopBanksSearchedAndPaid() {
        openNetBanking()
        // Under the offer list the list's view is gone, and with it its observers.
        val banks = ViewModelProvider(activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer)!!)[NetBankingViewModel::class.java]
        // While the offer list covers the screen, the bank list has no observers left.
        backFromOffers { assertFalse(banks.banksList.hasObservers()) }
        assertEquals(listOf("HDFC Bank", "ICICI Bank", "State Bank of India"), list(R.id.rvTopBanks).map { it.name() })
        assertEquals(5, list().size)
        // One listed bank carries the bank-down marker.
        assertTrue(row("Yes Bank").findViewById<View>(R.id.tvBankDown).visibility == View.VISIBLE)

        search("hdfc")
        // A search narrows the list to one match and hides the top banks.
        assertEquals(listOf("HDFC Bank"), await { list().map { it.name() }.takeIf { it.size == 1 } })
        assertFalse(shown(R.id.rlTopBankView))
        search("zzz")
        // A search with no match hides the list and shows the error panel.
        await { screen().takeIf { shown(R.id.llSearchError) && !shown(R.id.rvAllBanks) } }
        assertEquals("No results found related to \"zzz\"", screen().findViewById<TextView>(R.id.tvSearchErrorText).text.toString())
        search("")
        // Clearing the query restores all five banks and the top banks.
        await { list().takeIf { it.size == 5 && shown(R.id.rvAllBanks) && shown(R.id.rlTopBankView) } }

        // A tap selects the bank and shows its pay button; paying needs no offer check without an offer.
        row("ICICI Bank").performClick()
        // The first tap only selects the row; its pay button then appears and is tapped.
        await { row("ICICI Bank").findViewById<Button>(R.id.btnPay).takeIf { it.visibility == View.VISIBLE } }.performClick()
        assertEquals(listOf("success", "NB", "ICIB"), payment().let { p -> listOf("status", "mode", "bankcode").map(p::getString) })
        // A successful payment finishes the host activity.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun chosenOfferDiscountsAndIsCheckedForTheBankBeforePaying() {
        openNetBanking(offer = "50 off on HDFC net banking")
        // The 50 off offer makes ₹1000 into ₹950, with the original shown beside it.
        assertEquals(listOf("₹950.00", "₹1000.00"), bar())
        assertTrue(shown(R.id.changeOfferOption))

        // The gateway refuses the offer for ICICI: it is dropped and nothing is paid.
        row("ICICI Bank").performClick()
        await { row("ICICI Bank").findViewById<Button>(R.id.btnPay).takeIf { it.visibility == View.VISIBLE } }.performClick()
        // A refused offer resets the bar to the full ₹1000.00 and hides the original amount.
        await { bar().takeIf { it == listOf("₹1000.00", null) } }
        assertNull(InternalConfig.offerInfo)
        assertFalse(shown(R.id.changeOfferOption))
        // No payment reached the merchant.
        assertTrue(results.isEmpty())

        // HDFC from the popular banks' sheet: the offer holds, the payment goes with it.
        chooseOffer("50 off on HDFC net banking")
        // A top bank opens its sheet in the screen fragment's child fragment manager, not the
        // activity's.
        list(R.id.rvTopBanks)[0].performClick()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer)!!
        sheet(fragment.childFragmentManager, "TopBank").findViewById<Button>(R.id.btnPay).performClick()
        val paid = payment()
        // The result carries the 50 discount and the 950 debit, 1000 − 50.
        assertEquals(listOf<Any>("HDFB", 50.0, 950.0), listOf(paid.getString("bankcode"), paid.getDouble("discount"), paid.getDouble("net_amount_debit")))
        assertEquals("HDFCNB50", server.checkout.payments.single()["offer_key"])
    }

    @Test
    fun mandateFormLooksUpIfscAndSubmitsOnceComplete() {
        // The SI parameters give 500 monthly, which heads the screen as a recurring-payment
        // summary.
        openNetBanking(PayUSIParams("500", "INR", "MONTHLY", 1, "2030-01-01", "2031-01-01"))
        assertEquals("Recurring payment of ₹500.00 (monthly)", screen().findViewById<TextView>(R.id.tv_si_summary_title).text.toString())
        row("HDFC Bank").performClick()
        await { row("HDFC Bank").findViewById<Button>(R.id.btnPay).takeIf { it.visibility == View.VISIBLE } }.performClick()
        // In mandate mode the pay button opens the bank-account form instead of paying.
        val fragment = await { activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer) as? AddNetBankingDetailsFragment }
        // Going to the offers and back makes the form build its view again, and the checks below
        // run against that new view.
        backFromOffers()
        val form = fragment.requireView()
        // Focusing first lets the focus-change checks run when focus moves to another field.
        fun type(id: Int, text: String) = form.findViewById<EditText>(id).run { requestFocus(); setText(text) }
        val pay = form.findViewById<Button>(R.id.btnPay)
        val ifscText = form.findViewById<TextView>(R.id.tvIfscError)

        type(R.id.et_account_number, "12345")
        type(R.id.et_account_holder_name, "Asha Rao")
        // A 5-digit account number shows the minimum-length error.
        assertEquals(View.VISIBLE, form.findViewById<View>(R.id.tvAccountNumberMinLengthError).visibility)
        type(R.id.et_account_number, "123456789012")
        // An IFSC of the wrong shape is not looked up: leaving it shows the error; a known one shows its bank.
        type(R.id.etIfsc, "HDF01")
        // Moving focus off the IFSC field is what shows its error.
        form.findViewById<EditText>(R.id.et_account_number).requestFocus()
        assertEquals("Invalid IFSC code", ifscText.text.toString())
        // Lower-case input is accepted; the code is sent in upper case.
        type(R.id.etIfsc, "hdfc0000001")
        await { ifscText.takeIf { it.text.toString() == "HDFC Bank, Fort, Mumbai" && it.visibility == View.VISIBLE } }
        // Account type and verification mode are still unset, so paying stays disabled.
        assertFalse(pay.isEnabled)

        form.findViewById<View>(R.id.et_account_type).performClick()
        val types = sheet(activity.supportFragmentManager, "AccountType_Bottom_Sheet_Tag")
        // Only one account-type sheet is attached at a time.
        assertEquals(1, activity.supportFragmentManager.fragments.count { it.tag == "AccountType_Bottom_Sheet_Tag" })
        types.findViewById<RadioButton>(R.id.rb_account_type_savings).performClick()
        assertFalse(pay.isEnabled)
        form.findViewById<View>(R.id.et_verification_mode).performClick()
        sheet(activity.supportFragmentManager, "VerificationMode_Bottom_Sheet_Tag").findViewById<RadioButton>(R.id.rb_net_banking).performClick()
        // Paying is enabled only once both sheets have been answered.
        await { pay.takeIf { it.isEnabled } }.performClick()

        assertEquals("success", payment().getString("status"))
        val mandate = server.checkout.payments.single()
        // The mandate carries si "1", the bank code, the account details, and the chosen type and
        // verification mode.
        assertEquals(listOf("1", "HDFB", "123456789012", "HDFC0000001", "SAVINGS", "NET_BANKING"),
            listOf("si", "bankcode", "bank_account_number", "ifsc_code", "account_type", "auth_type").map { mandate[it] })
    }
}
