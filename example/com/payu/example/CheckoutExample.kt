package com.payu.example

import android.os.Looper.getMainLooper
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.listeners.CheckoutProListener
import com.payu.base.listeners.HashGenerationListener
import com.payu.base.models.CheckoutProConfig
import com.payu.base.models.PayUPaymentParams
import com.payu.checkoutpro.CheckoutPro
import com.payu.stubs.gateway.GatewayServer
import com.payu.ui.R
import com.payu.ui.view.activities.CheckoutActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * A merchant app's part of the checkout, run under Robolectric against the gateway stand-in: it
 * opens the checkout with its payment and a callback that signs each hash with its salt (a real
 * app asks its server), prints the options the checkout shows, then pays by a new card and prints
 * what its callback gets.
 */
@RunWith(RobolectricTestRunner::class)
class CheckoutExample {
    /**
     * Every outcome, whether success, failure or error, sets done, and that ends the test's last
     * wait.
     */
    private val merchant = object : CheckoutProListener {
        override fun generateHash(hashParams: HashMap<String, String>, listener: HashGenerationListener) {
            // SHA-512 of the hash string with the salt appended to it.
            val hash = GatewayServer.sha512(hashParams["hashString"] + GatewayServer.SALT)
            // The engine reads the hash under the hashName it asked for, so the answer must use
            // that key. The !! throws if hashName is missing.
            listener.onHashGenerated(hashMapOf(hashParams["hashName"]!! to hash))
        }

        override fun onPaymentSuccess(response: String) = println("Paid: $response").also { done = true }
        override fun onPaymentFailure(response: String) = println("Payment failed: $response").also { done = true }
        override fun onError(code: Int, message: String) = println("Error $code: $message").also { done = true }
    }
    /**
     * The callbacks run on the main looper, which waitFor idles on this thread, so the loop sees
     * each write.
     */
    private var done = false

    /** Lets the checkout's network answers and the main looper run until [ready]. */
    private fun waitFor(ready: () -> Boolean) {
        // There is no time limit, so this loops for as long as ready stays false.
        while (!ready()) {
            // The sleep lets OkHttp's threads answer; idle then runs the results they posted to
            // the main handler.
            Thread.sleep(10)
            shadowOf(getMainLooper()).idle()
        }
    }

    @Test
    fun openCheckout() {
        // It is stopped in finally, so the server goes down even when a step throws.
        val server = GatewayServer().start()
        try {
            val app = RuntimeEnvironment.getApplication()
            // The transaction id comes from the clock so that each run sends a new one.
            val payment = PayUPaymentParams(
                key = GatewayServer.KEY, amount = "1000", productInfo = "Shoes", firstName = "Asha",
                email = "asha@example.com", phone = "9876543210", transactionId = "txn${System.currentTimeMillis()}",
                userCredential = "${GatewayServer.KEY}:shopper@example.com", additionalParams = hashMapOf("udf1" to "order-42")
            )
            // This returns at once; the screen is started only after the options fetch answers.
            CheckoutPro.open(app, payment, CheckoutProConfig(primaryColor = "#1E9E5A"), merchant)

            // The checkout opens its screen once the options are fetched; the system's part is Robolectric's.
            var screen = shadowOf(app).nextStartedActivity
            // nextStartedActivity is null until the checkout starts its screen, and each call
            // takes that intent off the queue.
            while (screen == null) {
                Thread.sleep(10)
                shadowOf(getMainLooper()).idle()
                screen = shadowOf(app).nextStartedActivity
            }
            // setup runs create, start and resume; the idle after it lets the views fill.
            val checkout = Robolectric.buildActivity(CheckoutActivity::class.java, screen).setup().get()
            shadowOf(getMainLooper()).idle()
            println("To pay: " + checkout.findViewById<TextView>(R.id.tvPayableAmount).text)
            val options = checkout.findViewById<RecyclerView>(R.id.rvPaymentOptions)
            (0 until options.childCount).map { options.getChildAt(it) }.forEach { row ->
                val name = row.findViewById<TextView>(R.id.tvPaymentOptionName).text
                val details = row.findViewById<TextView>(R.id.tvPaymentOptionDetails).text
                // A null detail becomes "" and trimEnd drops the trailing space, giving " -
                // Cards".
                println(" - $name ${details ?: ""}".trimEnd())
            }

            // The shopper pays by a new card: the Cards row, the card's details, "save this card", pay.
            options.getChildAt(2).performClick()
            shadowOf(getMainLooper()).idle()
            checkout.findViewById<EditText>(R.id.et_add_card).setText("4111111111111111")
            checkout.findViewById<EditText>(R.id.etExpiry).setText("12/35")
            checkout.findViewById<EditText>(R.id.etCvv).setText("123")
            val pay = checkout.findViewById<Button>(R.id.btnPay)
            // Pay may stay disabled until the card's BIN lookup answers over the network, so the
            // wait comes before the click.
            waitFor { pay.isEnabled }
            checkout.findViewById<CheckBox>(R.id.switchSaveCard).isChecked = true
            pay.performClick()
            waitFor { done }
        } finally {
            server.stop()
        }
    }
}
