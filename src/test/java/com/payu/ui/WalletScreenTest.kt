/*
 * Drives the checkout's wallet and UPI screens under Robolectric against the stub gateway, then
 * checks both what the screen shows and what the gateway recorded. Each test first calls openList
 * to open a payment list, since list, row and payWallet all read rvAllBanks inside the fragment
 * that openList waits for. The phone or UPI id goes into etPhone and must pass verify before pay,
 * because the pay button stays disabled until then. Results come from two places: the JSON that
 * pay reads back from results, and the parameters stored in server.checkout.payments.
 */
package com.payu.ui

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.PictureDrawable
import android.os.Looper.getMainLooper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.auth.api.credentials.Credential
import com.payu.base.models.UPIOption
import com.payu.ui.model.adapters.viewholders.ClosedLoopWalletViewHolder
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

/** The wallet screen: wallets paid with a verified phone number, and UPI collect by a validated UPI id. */
class WalletScreenTest : CheckoutScreenTest(Duration.ofMillis(20)) {
    /** Opens the checkout (of [user]) and the list of the payment type or saved option [type]. */
    private fun openList(type: String, phone: String? = "+919876543210", user: String? = null) {
        // The phone passed here is given to launch, and later steps expect it in etPhone without
        // its country code; passing null leaves the field empty.
        launch(user, hashMapOf("udf1" to "u1"), phone).findViewById<RecyclerView>(R.id.rvPaymentOptions).rows().first { it.name() == type }.performClick()
        await { activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer)?.view }
    }

    private fun fragment() = activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer)!!
    private fun list() = screen().findViewById<RecyclerView>(R.id.rvAllBanks).rows()
    private fun row(name: String) = await { list().firstOrNull { it.name() == name } }
    private fun <T : View> view(id: Int): T = screen().findViewById(id)
    private fun shown(id: Int) = view<View>(id).visibility == View.VISIBLE
    private fun text(id: Int) = view<TextView>(id).text.toString()
    private fun type(text: String) = view<EditText>(R.id.etPhone).setText(text)

    /** Taps the wallet [name] and its pay button: the wallet screen opens. */
    private fun payWallet(name: String) {
        row(name).performClick()
        // The block yields the row's button only once it is visible, so the click lands after the
        // row has expanded.
        await { row(name).findViewById<Button>(R.id.btnPay).takeIf { it.visibility == View.VISIBLE } }.performClick()
        await { screen().findViewById<EditText>(R.id.etPhone) }
    }

    private fun verify() {
        view<View>(R.id.tvVerifyNumber).performClick()
        // Passes only once tvVerifiedText is visible, whether the check succeeded or failed.
        await { screen().takeIf { shown(R.id.tvVerifiedText) } }
    }

    private fun pay(): JSONObject {
        // Runs main-looper tasks posted up to a second ahead before the tap.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1))
        view<Button>(R.id.btnPay).performClick()
        return await { results.lastOrNull()?.let(::JSONObject) }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun walletWithTenDigitNumberVerifiesAndPays() {
        openList("Wallets")
        // The closed-loop wallet the gateway lists has its own row, with its logo.
        val closedLoop = row("Shop Wallet")
        // The gateway lists SHOPWLT with pg "CLW", so this row must use the closed-loop holder
        // rather than the regular wallet row.
        assertTrue(view<RecyclerView>(R.id.rvAllBanks).getChildViewHolder(closedLoop) is ClosedLoopWalletViewHolder)
        await { closedLoop.findViewById<ImageView>(R.id.ivPaymentOptionIcon).drawable as? PictureDrawable }

        payWallet("Paytm")
        assertEquals(listOf("Paytm", "Phone number", "9876543210"), listOf(R.id.tvWalletName, R.id.tvPhoneNumberLabel, R.id.etPhone).map(::text))
        assertFalse(view<Button>(R.id.btnPay).isEnabled)
        verify()
        assertEquals("Verified", text(R.id.tvVerifiedText))
        assertTrue(shown(R.id.ivVerified) && !shown(R.id.tvVerifyNumber) && view<Button>(R.id.btnPay).isEnabled)
        // The wallet's offers for the number show as chips.
        val chips = await { view<RecyclerView>(R.id.list).rows().takeIf { it.isNotEmpty() } }
        // Only PAYTM50 has the "wallet" category and the PAYTM instrument, so it is the only offer
        // returned for an eligible number.
        assertEquals(listOf("50 cashback on Paytm"), chips.map { (it as TextView).text.toString() })

        val paid = pay()
        // Paytm is not closed-loop, so the gateway sends pg "CASH", which comes back as mode.
        assertEquals(listOf("success", "CASH", "PAYTM"), listOf("status", "mode", "bankcode").map(paid::getString))
        // walletError fails the payment unless this phone is in Paytm's walletAccounts.
        assertEquals("9876543210", server.checkout.payments.single()["phone"])
    }

    @Test
    fun shortNumberKeepsPayDisabledAndAnUnlinkedOneShakes() {
        openList("Wallets", phone = null)
        payWallet("Paytm")
        // No number: the hint picker of Play services opens, once; the number picked comes without its country code.
        assertEquals(1, generateSequence { shadowOf(activity).nextStartedActivity }.count())
        @Suppress("DEPRECATION")
        fragment().onActivityResult(1000, Activity.RESULT_OK, Intent().putExtra(Credential.EXTRA_KEY, Credential.Builder("+919123456780").build()))
        assertEquals("9123456780", text(R.id.etPhone))

        backFromOffers()
        type("98765")
        // Five digits leave both verify and pay disabled.
        assertFalse(view<View>(R.id.tvVerifyNumber).isEnabled || view<Button>(R.id.btnPay).isEnabled)
        type("9123456780")
        assertTrue(view<View>(R.id.tvVerifyNumber).isEnabled)
        verify()
        // 9123456780 is not in Paytm's accounts, so eligibility returns false.
        assertEquals("This number has no Paytm account", text(R.id.tvVerifiedText))
        // A failed verification starts exactly one animation on the message.
        assertEquals(1, shadowOf(view<TextView>(R.id.tvVerifiedText)).animations.size)
        assertFalse(view<Button>(R.id.btnPay).isEnabled)
        assertTrue(results.isEmpty())
    }

    @Test
    fun upiIdFromTheHeaderIsValidatedBeforePaying() {
        openList("UPI")
        view<View>(R.id.rlHeaderAddNewCard).performClick()
        await { screen().findViewById<EditText>(R.id.etPhone) }
        // The header opens the same screen relabelled for a UPI id, with an empty field.
        assertEquals(listOf("UPI ID", ""), listOf(text(R.id.tvPhoneNumberLabel), text(R.id.etPhone)))

        type("asha.okhdfc")
        // Without "@" the id does not match the expected format, so it cannot be verified.
        assertFalse(view<View>(R.id.tvVerifyNumber).isEnabled)
        type("asha@okhdfc")
        verify()
        // validateVPA sends back the holder name from vpaHolders, and the screen shows it as the
        // verified text.
        assertEquals("Asha Rao", text(R.id.tvVerifiedText))
        assertTrue(shown(R.id.rlGpayMessage) && view<Button>(R.id.btnPay).isEnabled)

        val paid = pay()
        assertEquals(listOf("success", "UPI"), listOf("status", "mode").map(paid::getString))
        assertEquals("asha@okhdfc", server.checkout.payments.single()["vpa"])
    }

    @Test
    fun savedVpaPaidWithAnotherIdKeepsItsVpa() {
        // The SHOPPER credential brings its saved options, and the saved VPA row is named by its
        // VPA.
        openList("shopper@okhdfc", user = SHOPPER)
        type("asha@okhdfc")
        verify()
        pay()
        assertEquals("asha@okhdfc", server.checkout.payments.single()["vpa"])
        // The saved option keeps its VPA, which its row prefills when reopened.
        assertEquals("shopper@okhdfc", (SdkUiInitializer.apiLayer!!.checkoutOptions!!.savedOptions[1] as UPIOption).vpa)
    }
}
