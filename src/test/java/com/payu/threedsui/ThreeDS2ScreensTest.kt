/*
 * Runs the whole 3DS payment UI under Robolectric against a local GatewayServer, from
 * SdkUiInitializer.startPayment through ThreeDS2PaymentActivity to the outcome on a
 * ThreeDS2UiCallback. pay starts the flow from a plain activity, then builds the payment screen
 * from the intent that activity started. await idles the main looper until a condition holds. The
 * PostingWebView shadow records what the fallback page posts. tearDown cleans the ApiLayer held by
 * SdkUiInitializer and stops the server.
 */
package com.payu.threedsui

import android.app.Activity
import android.app.ActivityManager
import android.os.Looper.getMainLooper
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.payu.paymentparamhelper.PaymentParams
import com.payu.stubs.gateway.GatewayServer
import com.payu.threedsbase.data.PayU3DS2Config
import com.payu.threedsbase.interfaces.listeners.PayUHashGeneratedListener
import com.payu.threedsui.utils.ProgressDialog
import com.payu.threedsui.webivew.WebViewResultBridge
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWebView
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ThreeDS2ScreensTest.PostingWebView::class])
class ThreeDS2ScreensTest {

    /** Robolectric's WebView loads nothing: this keeps what the screen posts. */
    @Implements(WebView::class)
    class PostingWebView : ShadowWebView() {
        var posted: Pair<String, String>? = null

        /**
         * The class-level Config applies this shadow to every WebView in these tests. The body is
         * decoded with the default charset.
         */
        @Implementation
        protected fun postUrl(url: String, postData: ByteArray) { posted = url to String(postData) }
    }

    /** The merchant app: signs each hash string with the test salt and keeps the outcome. */
    private class Merchant : ThreeDS2UiCallback {
        /**
         * Each callback overwrites outcome, so a test sees only the latest one; a cancel entry
         * carries byUser.
         */
        var outcome: Pair<String, Any>? = null
        override fun onPaymentSuccess(response: Any) { outcome = "success" to response }
        override fun onPaymentFailure(response: Any) { outcome = "failure" to response }
        override fun onPaymentCancel(byUser: Boolean) { outcome = "cancel" to byUser }
        override fun onError(errorCode: Int, errorMessage: String) { outcome = "error" to (errorCode to errorMessage) }
        override fun generateHash(map: HashMap<String, String>, hashGenerationListener: PayUHashGeneratedListener) =
            hashGenerationListener.onHashGenerated(hashMapOf(map["hashName"]!! to GatewayServer.sha512(map["hashString"] + GatewayServer.SALT)))
    }

    private lateinit var gateway: GatewayServer
    private lateinit var screen: ThreeDS2PaymentActivity
    /**
     * JUnit builds a new test instance per method, so each test gets a fresh Merchant.
     */
    private val merchant = Merchant()

    @Before
    fun setUp() { gateway = GatewayServer().start() }

    @After
    fun tearDown() {
        // The ApiLayer lives on SdkUiInitializer, so it is cleaned here; the `?.` covers tests
        // where none was created.
        SdkUiInitializer.apiLayer?.clean()
        gateway.stop()
    }

    /** Analytics events carry the free memory share; Robolectric's device has no memory size. */
    private fun <T : Activity> T.withMemory(): T = apply {
        shadowOf(getSystemService(ActivityManager::class.java))
            .setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 4L shl 30; availMem = 1L shl 30 })
    }

    private fun pay(card: String, config: PayU3DS2Config.() -> Unit = {}) {
        // The launching activity and the screen each get memory info, since they are separate
        // activities.
        val app = Robolectric.buildActivity(Activity::class.java).setup().get().withMemory()
        SdkUiInitializer.startPayment(app, PayU3DS2Config().apply { merchantKey = GatewayServer.KEY }.apply(config), PaymentParams().apply {
            key = GatewayServer.KEY; txnId = "txn$card"; amount = "10.00"; productInfo = "Book"; firstName = "Asha"
            email = "asha@example.com"; surl = "https://example.com/s"; furl = "https://example.com/f"
            cardNumber = card; expiryMonth = "12"; expiryYear = "2030"; cvv = "123"
        }, merchant)
        // Robolectric only records startActivity, so the screen is built from the recorded intent
        // for its lifecycle to run.
        screen = Robolectric.buildActivity(ThreeDS2PaymentActivity::class.java, shadowOf(app).nextStartedActivity).setup().get().withMemory()
    }

    /**
     * Waits up to ms of wall-clock time, running main-looper work every 5 ms. Callers assert
     * afterwards, so a timeout shows up as a failed assertion.
     */
    private fun await(ms: Long = 10_000, done: () -> Boolean = { merchant.outcome != null }) {
        val end = System.currentTimeMillis() + ms
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    private fun statusCode(response: Any?) = JSONObject(response.toString()).getJSONObject("metaData").getString("statusCode")

    @Test
    fun frictionlessCardIsAuthorizedWhileTheProgressDialogShows() {
        pay("5123456789012346")
        val dialog = ShadowDialog.getLatestDialog()
        // The dialog is already showing before the looper has handled any gateway answer.
        assertTrue(dialog is ProgressDialog && dialog.isShowing)
        await()
        assertEquals("success", merchant.outcome?.first)
        assertEquals("E000", statusCode(merchant.outcome?.second))
        assertFalse(dialog.isShowing)
        assertTrue(screen.isFinishing)
    }

    /** The card holder types [otp], by default the code the challenge text gives. */
    private fun challenge(action: String, otp: String? = null, config: PayU3DS2Config.() -> Unit = {}) {
        pay("4012001037141112", config)
        // The challenge dialog appears only after the flow reaches it, so this waits until the
        // wanted button exists.
        await { ShadowDialog.getLatestDialog()?.window?.decorView?.findViewWithTag<Button>(action) != null }
        ShadowDialog.getLatestDialog().window!!.decorView.run {
            findViewWithTag<EditText>("otp").setText(otp ?: Regex("\\d{6}").find(findViewWithTag<TextView>("info").text)!!.value)
            findViewWithTag<Button>(action).performClick()
        }
        await()
    }

    @Test
    fun challengeSubmittedIsAuthorized() {
        challenge("submit")
        assertEquals("success" to "E000", merchant.outcome?.let { it.first to statusCode(it.second) })
    }

    @Test
    fun challengeSubmittedForAuthenticationOnlyIsAuthenticated() {
        challenge("submit") { isAuthenticationOnly = true }
        // With isAuthenticationOnly, the merchant receives the authentication JSON instead of an
        // authorization response.
        assertEquals("SUCCESS" to "Y", JSONObject(merchant.outcome?.second.toString()).run { getString("status") to getString("threeDSTransStatus") })
    }

    @Test
    fun frictionlessForAuthenticationOnlyIsAuthenticated() {
        pay("5123456789012346") { isAuthenticationOnly = true }
        await()
        assertEquals("SUCCESS", JSONObject(merchant.outcome?.second.toString()).getString("status"))
    }

    @Test
    fun wrongOtpFails() {
        challenge("submit", otp = "")
        // A rejected code comes back as onError with code 1, not as onPaymentFailure.
        assertEquals("error" to (1 to "Transaction failed"), merchant.outcome)
    }

    @Test
    fun rotationKeepsTheOneFlow() {
        pay("5123456789012346")
        // recreate rebuilds the screen. Exactly one getBinInfo at the gateway shows the rebuilt
        // screen carried on the flow already running.
        screen.recreate()
        await()
        assertEquals("success", merchant.outcome?.first)
        assertEquals(1, gateway.requests.count { it.params["command"] == "getBinInfo" })
    }

    @Test
    fun challengeCancelledAndBackAreCancellations() {
        challenge("cancel")
        assertEquals("cancel" to true, merchant.outcome)
        assertTrue(screen.isFinishing)

        // Back on the screen, then on its loader: the step in flight ends here and starts no other.
        for (back in listOf({ screen.onBackPressedDispatcher.onBackPressed() }, { ShadowDialog.getLatestDialog().onBackPressed(); shadowOf(getMainLooper()).idle() })) {
            // Cleans the previous round's ApiLayer before starting a new payment.
            SdkUiInitializer.apiLayer?.clean()
            merchant.outcome = null
            pay("5123456789012346")
            back()
            // Stops as soon as the user cancellation arrives, or after 2 s.
            await(2000) { merchant.outcome != "cancel" to true }
            assertEquals("cancel" to true, merchant.outcome)
            assertTrue(screen.isFinishing)
        }
    }

    @Test
    fun version1CardGoesToTheFallbackPage() {
        // The fallback flag sends the version-1 card to the fallback page instead of error 106.
        // merchantResponseTimeout is the delay, in ms, before a page result is passed on.
        pay("4386281234567890") { isFallbackAllowed = true; merchantResponseTimeout = 2000 }
        val webView = screen.findViewById<WebView>(R.id.payu_fallback_webview)
        val shadow = Shadow.extract<PostingWebView>(webView)
        await { shadow.posted != null }
        val (url, postData) = shadow.posted!!
        assertEquals("${gateway.url}/_payment", url)
        assertTrue(postData.startsWith("key=merchant-key&txnid=txn4386281234567890&amount=10.00&") && "&hash=" in postData)
        // The progress dialog is gone once the page has been posted.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        // The page the gateway answers to that post; its Success button calls the bridge.
        val page = (URL(url).openConnection() as HttpURLConnection).run {
            // Re-posts the same body to the gateway to read the page it serves.
            doOutput = true
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            outputStream.use { it.write(postData.toByteArray()) }
            inputStream.bufferedReader().readText()
        }
        assertTrue("PayU.onSuccess(JSON.stringify(success))" in page)
        // Extracts the JSON literals the page assigns to its success and failure variables.
        val (success, failure) = listOf("success", "failure").map { Regex("var $it = (.*);").find(page)!!.groupValues[1] }
        // The screen registers the bridge under the name PayU, which the page's script calls.
        val bridge = shadow.getJavascriptInterface("PayU") as WebViewResultBridge
        // The shopper taps Failure, then Success: the result goes out the timeout after the latest.
        bridge.onFailure(failure)
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500))
        bridge.onSuccess(success)
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000))
        // Failure came at 0 ms and Success at 1500 ms. At 2500 ms only 1000 ms have passed since
        // Success, short of 2000, so nothing has gone out yet.
        assertEquals(null, merchant.outcome)
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000))
        // At 3500 ms the timer from Success fires; the earlier Failure was replaced, and
        // payUResponse stays null on this path.
        assertEquals("success" to hashMapOf("merchantResponse" to success, "payUResponse" to null), merchant.outcome)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun fallbackPageFailureAfterSuccessIsAFailure() {
        pay("4386281234567890") { isFallbackAllowed = true; merchantResponseTimeout = 1000 }
        val shadow = Shadow.extract<PostingWebView>(screen.findViewById<WebView>(R.id.payu_fallback_webview))
        await { shadow.posted != null }
        (shadow.getJavascriptInterface("PayU") as WebViewResultBridge).run { onSuccess("paid"); onFailure("failed") }
        // Success and then Failure arrive at the same instant, so the later Failure wins, and it
        // goes out when the 1000 ms timeout ends.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000))
        assertEquals("failure" to hashMapOf("merchantResponse" to "failed", "payUResponse" to null), merchant.outcome)
    }

    @Test
    fun version1CardWithoutFallbackIsError106() {
        pay("4386281234567890")
        await()
        // Without isFallbackAllowed, the same card ends in error 106.
        assertEquals("error" to (106 to "Card is not supported on 3DS2.0 flow"), merchant.outcome)
        assertTrue(screen.isFinishing)
    }
}
