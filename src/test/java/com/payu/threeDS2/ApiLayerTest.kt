/*
 * Runs ApiLayer end to end against a local GatewayServer on a Robolectric activity, reading each
 * outcome from a Merchant callback. setUp starts the server, gives the activity memory info and
 * initialises through start; tearDown cleans the ApiLayer and stops the server. pay chains
 * device-detail extraction, payment params and initiatePayment, then waits with await. The tests
 * expect card 5123456789012346 to go frictionless, 4012001037141112 to be challenged and
 * 4386281234567890 not to be enrolled.
 */
package com.payu.threeDS2

import android.app.Activity
import android.app.ActivityManager
import android.graphics.drawable.ColorDrawable
import android.os.Looper.getMainLooper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.payu.paymentparamhelper.PaymentParams
import com.payu.payuanalytics.analytics.factory.AnalyticsFactory
import com.payu.stubs.gateway.GatewayServer
import com.payu.threeDS2.network.ApiLayer
import com.payu.threedsbase.data.CardData
import com.payu.threedsbase.data.PArqResponse
import com.payu.threedsbase.data.PayU3DS2Config
import com.payu.threedsbase.data.PayU3DS2DeviceWarning
import com.payu.threedsbase.data.apiRequest.CardBinInfoRequest
import com.payu.threedsbase.data.apiResponse.BinInfoResponse
import com.payu.threedsbase.data.apiResponse.PArsResponse
import com.payu.threedsbase.enums.DeviceSeverity
import com.payu.threedsbase.interfaces.listeners.PayU3DS2Callback
import com.payu.threedsbase.interfaces.listeners.PayUHashGeneratedListener
import com.payu.threedsui.uiCustomisation.enums.ButtonTextCaseType
import com.payu.threedsui.uiCustomisation.enums.FontName
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import java.net.ServerSocket
import java.time.Duration
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class ApiLayerTest {

    /** The merchant app: signs each hash string with [salt] (none: no answer) and keeps the outcome. */
    private class Merchant(val salt: String? = GatewayServer.SALT) : PayU3DS2Callback {
        /**
         * await stops once this or error is set, so each Merchant serves a single call.
         */
        var result: Any? = null
        var error: Pair<Int, String>? = null
        override fun onSuccess(response: Any) { result = response }
        override fun onError(errorCode: Int, errorMessage: String) { error = errorCode to errorMessage }
        override fun generateHash(map: HashMap<String, String>, hashGenerationListener: PayUHashGeneratedListener) {
            // Answers with the SHA-512 of hashString plus salt, keyed by the requested hashName.
            // With a null salt it never answers, leaving the SDK to run out its own wait.
            if (salt != null) hashGenerationListener.onHashGenerated(hashMapOf(map["hashName"]!! to GatewayServer.sha512(map["hashString"] + salt)))
        }

        /**
         * Polls instead of blocking. Each pass runs queued main-looper work and sleeps 5 ms, up to
         * the limit; the 10 s default is about 2000 passes. On timeout, result and error both stay
         * null.
         */
        fun await(seconds: Long = 10): Merchant {
            val end = System.currentTimeMillis() + seconds * 1000
            while (result == null && error == null && System.currentTimeMillis() < end) {
                shadowOf(getMainLooper()).idle()
                Thread.sleep(5)
            }
            return this
        }
    }

    private lateinit var gateway: GatewayServer
    private lateinit var activity: Activity
    private lateinit var apiLayer: ApiLayer

    @Before
    fun setUp() {
        gateway = GatewayServer().start()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Analytics events carry the free memory share; Robolectric's device has no memory size.
        shadowOf(activity.getSystemService(ActivityManager::class.java))
            .setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 4L shl 30; availMem = 1L shl 30 })
        start(PayU3DS2Config().apply { merchantKey = GatewayServer.KEY })
    }

    @After
    fun tearDown() {
        apiLayer.clean()
        gateway.stop()
    }

    private fun start(config: PayU3DS2Config): Any? {
        // Each ApiLayer built here is cleaned, either by a later start or by tearDown.
        if (::apiLayer.isInitialized) apiLayer.clean()
        apiLayer = ApiLayer(activity, config)
        // Returns the initialisation result, which deviceWarnings expects to be the list of device
        // warnings.
        return apiLayer.initialise3DSService(activity).result
    }

    private fun pay(card: String, merchant: Merchant = Merchant(), change: PaymentParams.() -> Unit = {}): Merchant {
        // initiatePayment takes the PArqResponse that extraction yields, so extraction must come
        // first; the cast throws if anything else comes back.
        val arq = apiLayer.extractDeviceDetails(CardData(card)).result as PArqResponse
        // change runs after these defaults, so a test can null or blank a single field, for
        // example key = null.
        apiLayer.paymentParams = PaymentParams().apply {
            key = GatewayServer.KEY; txnId = "txn$card"; amount = "10.00"; productInfo = "Book"; firstName = "Asha"
            email = "asha@example.com"; surl = "https://example.com/s"; furl = "https://example.com/f"
            cardNumber = card; expiryMonth = "12"; expiryYear = "2030"; cvv = "123"
        }.apply(change)
        apiLayer.initiatePayment(arq, merchant)
        return merchant.await()
    }

    @Test
    fun binInfo() {
        val bin = Merchant().also { apiLayer.fetchBinInfo(CardBinInfoRequest("5123456789012346"), it) }.await().result as BinInfoResponse
        assertEquals(listOf("HDFC Bank", "512345", "2.2.0"), listOf(bin.issuingBank, bin.bin, bin.messageVersion))

        // An empty card number is rejected with 101, and the same message is expected in the last
        // analytics event.
        assertEquals(101 to "Card details cannot be null or empty", Merchant().also { apiLayer.fetchBinInfo(CardBinInfoRequest(""), it) }.error)
        assertTrue(AnalyticsFactory.payUAnalytics.events.last().contains("Bin Info Validation Card details cannot be null or empty"))
        // Re-initialising without a merchant key makes the next lookup fail with 102.
        start(PayU3DS2Config())
        assertEquals(102, Merchant().also { apiLayer.fetchBinInfo(CardBinInfoRequest("512345"), it) }.error?.first)
    }

    @Test
    fun binInfoWithoutHashTimesOut() {
        val merchant = Merchant(salt = null).also { apiLayer.fetchBinInfo(CardBinInfoRequest("512345"), it) }
        // Waits 12 s instead of the 10 s default, giving the SDK's hash wait time to report code
        // 1.
        assertEquals(1 to "Hash not received", merchant.await(seconds = 12).error)
    }

    @Test
    fun binInfoCutOffInTheBodyIsAnError() {
        // Port 0 picks any free port. The thread replies once with a Content-Length of 99 but a
        // one-byte body, then closes its output, so the client reads a cut-off body.
        ServerSocket(0).use { server ->
            thread(isDaemon = true) { server.accept().use { it.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 99\r\n\r\n{".toByteArray()); it.shutdownOutput(); it.getInputStream().readBytes() } }
            // The test expects this property to send the bin request to this socket instead of the
            // gateway.
            System.setProperty(GatewayServer.HOST_PROPERTY, "http://127.0.0.1:${server.localPort}")
            val merchant = Merchant().also { apiLayer.fetchBinInfo(CardBinInfoRequest("512345"), it) }
            assertEquals(1 to "Something went wrong, please try again", merchant.await().error)
        }
    }

    @Test
    fun frictionlessPaymentIsAuthorizedAndAuthenticated() {
        val pars = pay("5123456789012346").result as PArsResponse
        assertEquals(listOf("Y", "05", "2.2.0"), listOf(pars.threeDSTransStatus, pars.eci, pars.threeDSVersion))

        val authorized = JSONObject(Merchant().also { apiLayer.authorizePayment(it) }.await().result as String)
        assertEquals("E000", authorized.getJSONObject("metaData").getString("statusCode"))
        // authorizePayment reads paymentParams when called, so changing the amount after
        // authentication makes the gateway refuse the payment.
        apiLayer.paymentParams!!.amount = "11.00"
        val refused = JSONObject(Merchant().also { apiLayer.authorizePayment(it) }.await().result as String)
        assertEquals("Amount does not match the payment", refused.getJSONObject("metaData").getString("message"))

        // The authentication result must carry the same threeDSTransID as the PARes returned by
        // pay.
        val authenticated = JSONObject(Merchant().also { apiLayer.authenticatePayment(it) }.await().result as String)
        assertEquals(listOf("SUCCESS", pars.threeDSTransID), listOf(authenticated.getString("status"), authenticated.getString("threeDSTransID")))
    }

    @Test
    fun paymentErrors() {
        // A wrong salt makes every hash mismatch, which is reported as 108.
        assertEquals(108 to "Please check hash", pay("5123456789012346", Merchant(salt = "wrong")).error)
        assertEquals(1 to "Card is not enrolled for 3DS2", pay("4386281234567890").error)
        assertEquals(102, pay("5123456789012346") { key = null }.error?.first)
        assertEquals(104 to "Transaction id cannot be null or empty", pay("5123456789012346") { txnId = "" }.error)
        // A missing cvv is reported as 5001, named by its post field ccvv.
        assertEquals(5001 to "Mandatory param ccvv is missing", pay("5123456789012346") { cvv = null }.error)
    }

    @Test
    fun challengeOutcomesOnTheMerchantsLook() {
        // Uses a fresh ApiLayer with UI settings. textColor has no '#', a form the colour check in
        // ThreeDS2RulesTest rejects.
        start(PayU3DS2Config().apply {
            merchantKey = GatewayServer.KEY; primaryColor = "#1A2"; textColor = "1A2"
            fontName = FontName.ROBOTO_MEDIUM; buttonTextCase = ButtonTextCaseType.UPPER_CASE
        })
        val pars = pay("4012001037141112").result as PArsResponse
        assertEquals("C", pars.threeDSTransStatus)

        // The card holder types [otp], by default the code the challenge text gives.
        fun challenge(action: String?, otp: String? = null): Merchant = Merchant().also {
            // Each round uses a new Merchant on the same pars. A null action advances the looper
            // clock by 5 minutes so the challenge times out; any other action fills the otp field
            // and clicks the button with that tag.
            apiLayer.startChallenge(activity, pars, it)
            shadowOf(getMainLooper()).idle()
            if (action == null) shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(5))
            else ShadowDialog.getLatestDialog().window!!.decorView.run {
                // The default code is the first run of six digits in the info text; a given otp
                // replaces it.
                findViewWithTag<EditText>("otp").setText(otp ?: Regex("\\d{6}").find(findViewWithTag<TextView>("info").text)!!.value)
                findViewWithTag<Button>(action).performClick()
            }
        }.await()
        assertEquals("N", challenge("submit", otp = "").result)
        assertEquals("Y", challenge("submit").result)
        assertEquals(5, challenge("cancel").error?.first)
        assertEquals(3 to "Time out", challenge(null).error)
        assertTrue(AnalyticsFactory.clevertapAnalytics.events.any { it["evtName"] == "THREEDS_ACS_LOADED" })

        // The latest dialog is the last challenge screen; its button shows the configured
        // UPPER_CASE text and the primary colour.
        val submit = ShadowDialog.getLatestDialog().window!!.decorView.findViewWithTag<Button>("submit")
        assertEquals("SUBMIT", submit.text.toString())
        // '#1A2' is shorthand: each digit doubles, giving 11AA22, with full alpha FF in front.
        assertEquals(0xFF11AA22.toInt(), (submit.background as ColorDrawable).color)

        pars.acsTransID = ""
        assertEquals(4, Merchant().also { apiLayer.startChallenge(activity, pars, it) }.error?.first)
    }

    @Test
    fun deviceWarnings() {
        // Robolectric resets ShadowBuild between tests, so this fingerprint affects only this
        // test.
        ShadowBuild.setFingerprint("generic/sdk_gphone64/emu64:15")
        assertEquals(
            listOf(PayU3DS2DeviceWarning("SW03", "An emulator is being used to run the App.", DeviceSeverity.HIGH)),
            start(PayU3DS2Config())
        )
        assertEquals(1, apiLayer.extractDeviceDetails(CardData("9999")).status)
    }
}
