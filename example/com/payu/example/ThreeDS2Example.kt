package com.payu.example

import android.app.Activity
import android.app.ActivityManager
import android.os.Looper.getMainLooper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.payu.paymentparamhelper.PaymentParams
import com.payu.stubs.gateway.GatewayServer
import com.payu.threedsbase.data.PayU3DS2Config
import com.payu.threedsbase.interfaces.listeners.PayUHashGeneratedListener
import com.payu.threedsui.SdkUiInitializer
import com.payu.threedsui.ThreeDS2PaymentActivity
import com.payu.threedsui.ThreeDS2UiCallback
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The merchant app's part of a 3DS2 card payment, run under Robolectric against the gateway
 * stand-in: the card's issuer asks for a challenge, the shopper types the code it sends, and the
 * payment is authorized. It prints what the merchant callback gets.
 */
@RunWith(RobolectricTestRunner::class)
class ThreeDS2Example {

    /** The merchant's callback. A real app signs the hash string on its server, which keeps the salt. */
    private class Merchant : ThreeDS2UiCallback {
        /**
         * Set by whichever callback ends the payment; the loop in payByCard stops on it.
         */
        var done = false
        override fun onPaymentSuccess(response: Any) = end("onPaymentSuccess $response")
        override fun onPaymentFailure(response: Any) = end("onPaymentFailure $response")
        override fun onPaymentCancel(byUser: Boolean) = end("onPaymentCancel $byUser")
        override fun onError(errorCode: Int, errorMessage: String) = end("onError $errorCode $errorMessage")
        override fun generateHash(map: HashMap<String, String>, hashGenerationListener: PayUHashGeneratedListener) {
            println("Signing ${map["hashName"]}: ${map["hashString"]}")
            // The hash is signed the same way CheckoutExample signs it. A missing hashName throws
            // at !!.
            hashGenerationListener.onHashGenerated(hashMapOf(map["hashName"]!! to GatewayServer.sha512(map["hashString"] + GatewayServer.SALT)))
        }

        private fun end(result: String) {
            println("Merchant callback: $result")
            done = true
        }
    }

    @Test
    fun payByCard() {
        val gateway = GatewayServer().start()
        println("Gateway stand-in at ${gateway.url}")
        // A bare activity to start the payment from; its started intents are read below.
        val app = Robolectric.buildActivity(Activity::class.java).setup().get()
        val merchant = Merchant()
        SdkUiInitializer.startPayment(app, PayU3DS2Config().apply { merchantKey = GatewayServer.KEY }, PaymentParams().apply {
            key = GatewayServer.KEY; txnId = "order-1001"; amount = "10.00"; productInfo = "Book"; firstName = "Asha"
            email = "asha@example.com"; surl = "https://example.com/success"; furl = "https://example.com/failure"
            cardNumber = "4012001037141112"; expiryMonth = "12"; expiryYear = "2030"; cvv = "123"
        }, merchant)

        // Robolectric starts no activity by itself: the started screen is built here.
        val controller = Robolectric.buildActivity(ThreeDS2PaymentActivity::class.java, shadowOf(app).nextStartedActivity)
        // The activity is only built here, not created, so its memory info can be set before setup
        // runs onCreate.
        val screen = controller.get()
        // Analytics events carry the free memory share; Robolectric's device has no memory size.
        listOf(app, screen).forEach {
            // Each context is given its own memory info. 4L shl 30 is 4 GiB in total and 1L shl 30
            // is 1 GiB free, a 25% free share.
            shadowOf(it.getSystemService(ActivityManager::class.java))
                .setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 4L shl 30; availMem = 1L shl 30 })
        }
        // This is the point where the payment screen runs onCreate, with the memory info already
        // set.
        controller.setup()
        var submitted = false
        // The loop has a 20-second cap; after it the test goes on whether or not a callback came.
        val end = System.currentTimeMillis() + 20_000
        while (!merchant.done && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle()
            // The dialog may not be shown yet, so every step of the chain can be null.
            val challenge = ShadowDialog.getLatestDialog()?.window?.decorView
            val submit = challenge?.findViewWithTag<Button>("submit")
            // getLatestDialog still returns the dialog after submit, so submitted stops the code
            // being typed twice.
            if (!submitted && submit != null) {
                val text = challenge.findViewWithTag<TextView>("info").text
                println("Challenge screen shown: \"$text\"; the shopper types that code and submits it")
                // Takes the first run of six digits in the info text; the !! throws when there is
                // none.
                challenge.findViewWithTag<EditText>("otp").setText(Regex("\\d{6}").find(text)!!.value)
                submit.performClick()
                submitted = true
            }
            // The sleep lets the network threads move on between idles.
            Thread.sleep(5)
        }
        println("Screen closed: ${screen.isFinishing}")
        gateway.stop()
    }
}
