/*
 * Drives the checkout engine end to end. Each test opens CheckoutPro with fixed payment params and
 * a merchant listener, then checks the engine's answers against a local GatewayServer whose
 * checkout routes record the payments posted to them. The merchant signs each hash request with
 * the SHA-512 of the hash string, the salt and any post-salt, so changing salt before open makes
 * every signed call fail. Results arrive asynchronously, so tests poll with await until a value
 * appears. start clears the global offer selection because InternalConfig.offerInfo outlives a
 * test.
 */
package com.payu.checkoutpro

import android.graphics.drawable.PictureDrawable
import com.payu.base.listeners.CheckoutProListener
import com.payu.base.listeners.HashGenerationListener
import com.payu.base.listeners.OnCalculateEmiListener
import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.listeners.OnValidateOfferListener
import com.payu.base.models.BaseApiLayer
import com.payu.base.models.CardScheme
import com.payu.base.models.CardType
import com.payu.base.models.CheckoutOptions
import com.payu.base.models.CheckoutProConfig
import com.payu.base.models.EMIOption
import com.payu.base.models.ImageDetails
import com.payu.base.models.ImageParam
import com.payu.base.models.InternalConfig
import com.payu.base.models.PayUPaymentParams
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentType
import com.payu.base.models.SavedCardOption
import com.payu.base.models.UPIOption
import com.payu.base.models.ValidateOfferInfo
import com.payu.base.models.calculateEmi.CalculateEmiRequest
import com.payu.base.models.calculateEmi.EmiDetails
import com.payu.stubs.gateway.CheckoutRoutes
import com.payu.stubs.gateway.GatewayServer
import com.payu.ui.await
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** The checkout engine's jobs through [CheckoutPro.open], against the gateway stand-in. */
@RunWith(RobolectricTestRunner::class)
class CheckoutProTest {
    private lateinit var server: GatewayServer
    private lateinit var routes: CheckoutRoutes

    /** The merchant's salt; the test merchant signs with it. */
    private var salt = GatewayServer.SALT
    /**
     * Every payment success, failure and error lands here in arrival order, errors as "code
     * message", so tests index it by position.
     */
    private val results = ArrayList<String>()

    private val merchant = object : CheckoutProListener {
        override fun generateHash(hashParams: HashMap<String, String>, listener: HashGenerationListener) {
            // The hash is sha512(hashString + salt + postSalt), with a missing postSalt counted as
            // empty, and the answer is keyed by the requested hashName.
            val hash = GatewayServer.sha512(hashParams["hashString"] + salt + (hashParams["postSalt"] ?: ""))
            listener.onHashGenerated(hashMapOf(hashParams["hashName"]!! to hash))
        }

        override fun onPaymentSuccess(response: String) { results += response }
        override fun onPaymentFailure(response: String) { results += response }
        override fun onError(code: Int, message: String) { results += "$code $message" }
    }

    @Before
    fun start() {
        server = GatewayServer()
        routes = server.checkout
        server.start()
        // offerInfo is shared global state, and clearing it keeps an offer chosen in one test from
        // discounting payments in the next.
        InternalConfig.offerInfo = null
    }

    @After
    fun stop() = server.stop()

    /**
     * The amount 1000 matters to later checks, since a 100 discount leaves 900. userCredential
     * joins the key and a shopper id with a colon.
     */
    private fun open(): BaseApiLayer = CheckoutPro.open(
        RuntimeEnvironment.getApplication(),
        PayUPaymentParams(
            key = GatewayServer.KEY, amount = "1000", productInfo = "Shoes", firstName = "Asha", email = "asha@example.com",
            transactionId = "txn1", userCredential = "${GatewayServer.KEY}:shopper@example.com", additionalParams = hashMapOf("udf1" to "u1")
        ),
        CheckoutProConfig(), merchant
    )

    /**
     * Returns the options of the first payment mode with that type, and throws
     * NoSuchElementException if the gateway listed none.
     */
    private fun CheckoutOptions.mode(type: PaymentType) = paymentModes.first { it.type == type }.options

    @Test
    fun fetchesOptionsAndConvertsSavedOnes() {
        val api = open()
        // checkoutOptions stays null until the gateway's answer is parsed, so await polls for it.
        val options = await { api.checkoutOptions }
        assertEquals(
            listOf(PaymentType.CARD, PaymentType.NB, PaymentType.WALLET, PaymentType.UPI, PaymentType.SODEXO, PaymentType.EMI),
            options.paymentModes.map { it.type }
        )
        assertEquals(listOf("HDFC Bank", "ICICI Bank", "State Bank of India"), options.topBanks.map { it.bankName })
        // A bank the gateway reports as down keeps isBankDown on its netbanking option.
        assertTrue(options.mode(PaymentType.NB).first { it.bankName == "Yes Bank" }.isBankDown)

        // Saved options keep the gateway's order: the card first, then the VPA. The card's title
        // is split into bank name and last digits, and its type and scheme fill cardBinInfo.
        val card = options.savedOptions[0] as SavedCardOption
        assertEquals(listOf("HDFCBANK", "4613", "token-4613"), listOf(card.bankName, card.cardNumber, card.cardToken))
        assertEquals(CardType.CC, card.cardBinInfo?.cardType)
        assertEquals(CardScheme.VISA, card.cardBinInfo?.cardScheme)
        val vpa = options.savedOptions[1] as UPIOption
        assertEquals("shopper@okhdfc", vpa.vpa)
        // The VPA's app is kept as a bankCode in otherParams.
        assertEquals("google_pay", (vpa.otherParams as Map<*, *>)["bankCode"])

        // EMI is nested as mode, then bank (isBankOption), then tenures, here of 3 and 6 months.
        val hdfc = options.mode(PaymentType.EMI)[0].optionList!![0] as EMIOption
        assertTrue(hdfc.isBankOption)
        assertEquals(listOf(3, 6), hdfc.optionList!!.map { (it as EMIOption).months })
        assertEquals(4, options.mode(PaymentType.CARD).size)
        assertEquals(4, options.offers.size)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun logoFetchedOnceForTwoListeners() {
        val api = open()
        val options = await { api.checkoutOptions }
        val images = ArrayList<ImageDetails>()
        val listener = object : OnFetchImageListener {
            override fun onImageGenerated(imageDetails: ImageDetails) { images += imageDetails }
        }
        val phonePe = options.mode(PaymentType.WALLET).first { it.bankName == "PhonePe" }
        // Two requests for the same wallet logo; the server log must show a single fetch serving
        // both listeners.
        repeat(2) { api.getImageForPaymentOption(ImageParam(phonePe, false, 7), listener) }
        // await needs a non-null value, so takeIf yields null until both images have come back.
        await { images.takeIf { it.size == 2 } }
        assertTrue(images.all { it.image is PictureDrawable })
        assertEquals(1, server.requests.count { it.path == "/logos/PHONEPE.svg" })

        // A card asks for its scheme's logo; an option without a logo gets its placeholder.
        api.getImageForPaymentOption(ImageParam(options.savedOptions[0], true, 7), listener)
        // A bare PaymentOption has no logo to fetch. Its answer carries the default resource 9 and
        // a null image, and it is found by that resource below.
        api.getImageForPaymentOption(ImageParam(PaymentOption(), false, 9), listener)
        await { images.takeIf { it.size == 4 } }
        assertTrue(server.requests.any { it.path == "/logos/VISA.svg" })
        assertNull(images.first { it.defaultResource == 9 }.image)
    }

    @Test
    fun offerValidatedAndRefused() {
        val api = open()
        // The chosen offer goes into global config before validation. The card number qualifies
        // for CARD100, and the HDFB netbanking request does not.
        InternalConfig.offerInfo = await { api.checkoutOptions }.offers.first { it.offerKey == "CARD100" }
        val answers = ArrayList<ValidateOfferInfo?>()
        val listener = object : OnValidateOfferListener {
            override fun onValidateOfferResponse(validateOfferInfo: ValidateOfferInfo?) { answers += validateOfferInfo }
        }
        api.validateOfferDetails("creditcard", "4111111111111111", null, null, listener)
        val valid = await { answers.firstOrNull() }
        assertEquals(true, valid.isValid)
        // A valid offer reports its discount, here 100.0 off the 1000 amount.
        assertEquals(100.0, valid.validateofferDetails!![0]!!.discount)
        api.validateOfferDetails("netbanking", null, "HDFB", null, listener)
        assertEquals(false, await { answers.getOrNull(1) }.isValid)
    }

    @Test
    fun emiAmountsComputed() {
        val api = open()
        val results = ArrayList<ArrayList<EmiDetails>>()
        val listener = object : OnCalculateEmiListener {
            override fun onCalculateEmiResponse(emiDetails: ArrayList<EmiDetails>) { results += emiDetails }
            override fun onCalculateEmiError(message: String) = throw AssertionError(message)
        }
        // With no card type and no offer keys, the gateway returns plain EMI amounts per tenure
        // code.
        api.calculateEmiApi(CalculateEmiRequest(1000.0, null, arrayListOf()), listener)
        val plain = await { results.firstOrNull() }.first { it.tenureCode == "EMIHDFC3" }
        // Three instalments of 340.58 make 1021.74, so 21.74 is the interest on 1000.
        assertEquals(listOf(340.58, 21.74, 1021.74), listOf(plain.emiAmount, plain.interestCharged, plain.totalAmount))
        // A no-cost EMI offer waives the interest.
        api.calculateEmiApi(CalculateEmiRequest(1000.0, null, arrayListOf("NOCOSTEMI")), listener)
        val noCost = await { results.getOrNull(1) }.first { it.tenureCode == "EMIHDFC3" }
        // 333.33 is 1000 spread over three months, with no interest.
        assertEquals(listOf(333.33, 0.0), listOf(noCost.emiAmount, noCost.interestCharged))
    }

    @Test
    fun paymentsMade() {
        val api = open()
        val options = await { api.checkoutOptions }
        // The first top bank pays by netbanking, and the success response carries mode NB and bank
        // code HDFB.
        api.makePayment(options.topBanks[0])
        val netBanking = JSONObject(await { results.firstOrNull() })
        assertEquals(listOf("success", "NB", "HDFB"), listOf("status", "mode", "bankcode").map { netBanking.getString(it) })

        // A saved card pays by its token, with the chosen offer taken off.
        InternalConfig.offerInfo = options.offers.first { it.offerKey == "CARD100" }
        // The cvv is set on the saved card option itself before paying.
        api.makePayment(options.savedOptions[0].also { (it as SavedCardOption).cvv = "123" })
        val card = JSONObject(await { results.getOrNull(1) })
        assertEquals("success", card.getString("status"))
        // 1000 less CARD100's 100 discount gives 900 debited.
        assertEquals(900.0, card.getDouble("net_amount_debit"), 0.0)
        // routes.payments records posted payments in order, so index 1 is this card payment.
        assertEquals("token-4613", routes.payments[1]["store_card_token"])
    }

    @Test
    fun wrongHashRefused() {
        // With the wrong salt set before open, the first signed call, the options fetch, fails as
        // error 1 "Invalid Hash".
        salt = "not-the-salt"
        val api = open()
        assertEquals("1 Invalid Hash", await { results.firstOrNull() })
        assertNull(api.checkoutOptions)
        // Paying still posts to the gateway. It records a single failed payment and answers with
        // Invalid Hash in error_Message.
        api.makePayment(PaymentOption().apply { otherParams = hashMapOf("pg" to "NB", "bankCode" to "HDFB") })
        assertEquals("Invalid Hash", JSONObject(await { results.getOrNull(1) }).getString("error_Message"))
        assertTrue(routes.payments.single()["status"] == "failure")
    }
}
