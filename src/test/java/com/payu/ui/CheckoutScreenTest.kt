package com.payu.ui

import android.os.Looper.getMainLooper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.listeners.CheckoutProListener
import com.payu.base.listeners.HashGenerationListener
import com.payu.base.models.CheckoutProConfig
import com.payu.base.models.InternalConfig
import com.payu.base.models.PayUPaymentParams
import com.payu.base.models.PayUSIParams
import com.payu.checkoutpro.CheckoutPro
import com.payu.stubs.gateway.GatewayServer
import com.payu.ui.model.utils.MultipleClickHandler
import com.payu.ui.view.activities.CheckoutActivity
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Idles the main looper ([tick] at a time, else what is due) until [get] gives a value; fails after 10 s. */
fun <T : Any> await(tick: Duration? = null, get: () -> T?): T {
    // The limit is wall-clock time, because idleFor moves the looper's clock ahead of real time.
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        // idle() runs only what is due now, while idleFor(tick) also moves the clock on so that
        // delayed work comes due.
        shadowOf(getMainLooper()).run { if (tick == null) idle() else idleFor(tick) }
        get()?.let { return it }
        check(System.currentTimeMillis() < end) { "timed out" }
        // Gives other threads time to answer between rounds.
        Thread.sleep(10)
    }
}

/**
 * Shared by the checkout screen tests: the gateway stand-in, a merchant signing with its salt whose results land in [results]
 * (an error fails the test), and the host opened through the engine. [tick] is how [await] idles; [resetClicks] clears the tap guard.
 */
@RunWith(RobolectricTestRunner::class)
abstract class CheckoutScreenTest(private val tick: Duration? = null, private val resetClicks: Boolean = false) {
    protected lateinit var server: GatewayServer
    protected lateinit var activity: CheckoutActivity
    protected val results = ArrayList<String>()

    private val merchant = object : CheckoutProListener {
        // Signs hashString followed by the salt with SHA-512, keyed by hashName; a missing
        // hashName fails here.
        override fun generateHash(hashParams: HashMap<String, String>, listener: HashGenerationListener) =
            listener.onHashGenerated(hashMapOf(hashParams["hashName"]!! to GatewayServer.sha512(hashParams["hashString"] + GatewayServer.SALT)))
        override fun onPaymentSuccess(response: String) { results += response }
        override fun onPaymentFailure(response: String) { results += response }
        // Any engine error fails the test.
        override fun onError(code: Int, message: String) = throw AssertionError(message)
    }

    @Before
    fun start() {
        server = GatewayServer().start()
        // offerInfo is global and outlives a test, so each test starts with none.
        InternalConfig.offerInfo = null
        // lastClickTime is static, so a tap in one test would otherwise guard taps in the next.
        if (resetClicks) MultipleClickHandler::class.java.getDeclaredField("lastClickTime").apply { isAccessible = true }.setLong(null, 0L)
    }

    @After
    fun stop() = server.stop()

    protected fun <T : Any> await(get: () -> T?): T = await(tick, get)

    /** Opens the checkout of Asha's 1000 for Shoes (with these extras) and sets its host up as [activity]. */
    protected fun launch(
        userCredential: String? = null, additionalParams: HashMap<String, Any?>? = null, phone: String? = null, si: PayUSIParams? = null
    ): CheckoutActivity {
        val app = RuntimeEnvironment.getApplication()
        CheckoutPro.open(app, PayUPaymentParams(
            key = GatewayServer.KEY, amount = "1000", productInfo = "Shoes", firstName = "Asha", email = "asha@example.com", phone = phone,
            transactionId = "txn1", userCredential = userCredential, additionalParams = additionalParams, payUSIParams = si
        ), CheckoutProConfig(), merchant)
        // The host is only started by intent, so it is built from the first intent seen, and
        // setup() takes it to resumed.
        activity = Robolectric.buildActivity(CheckoutActivity::class.java, await { shadowOf(app).nextStartedActivity }).setup().get()
        return activity
    }

    protected fun screen(): View = activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer)!!.requireView()
    /**
     * Only rows the RecyclerView has laid out are returned; rows out of view are missing.
     */
    protected fun RecyclerView.rows() = (0 until childCount).map(::getChildAt)
    protected fun View.name(id: Int = R.id.tvPaymentOptionName) = findViewById<TextView>(id)!!.text.toString()

    /** Taps [title] in the offer list that "Change offer" opens. */
    protected fun pickOffer(title: String) {
        SdkUiInitializer.checkoutViewModel!!.changeOffer()
        // The offer list reuses the bank list's id, and the idle after the tap lets the choice be
        // applied.
        await { screen().findViewById<RecyclerView>(R.id.rvAllBanks)?.rows()?.firstOrNull { it.name(R.id.tvOfferTitle) == title } }.performClick()
        shadowOf(getMainLooper()).idle()
    }

    /** Opens the offer list and goes back: the screen under it makes its view again. [away] runs while the list shows. */
    protected fun backFromOffers(away: () -> Unit = {}) {
        SdkUiInitializer.checkoutViewModel!!.changeOffer()
        shadowOf(getMainLooper()).idle()
        away()
        // popBackStack is only queued; the idle after it runs it.
        activity.supportFragmentManager.popBackStack()
        shadowOf(getMainLooper()).idle()
    }

    companion object {
        /**
         * The merchant key and the shopper, joined by ":".
         */
        const val SHOPPER = "${GatewayServer.KEY}:shopper@example.com"
    }
}
