package com.payu.threedsui

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import com.payu.threedsbase.data.CardData
import com.payu.threedsbase.enums.APICommand
import com.payu.threedsui.utils.ProgressDialog
import com.payu.threedsui.viewmodel.PaymentViewModel
import com.payu.threedsui.webivew.WebViewResultBridge

/**
 * The 3DS2 payment screen opened by SdkUiInitializer.startPayment. Each PaymentViewModel result
 * starts the next step: device details, BIN info, payment, challenge, then authorization or
 * authentication. A card that can't take 3DS2 goes to the fallback page, posted in the WebView,
 * whose results reach WebViewResultBridge. The progress dialog shows while a step loads; back,
 * on the screen or the dialog, cancels, and the screen closes at every end of the flow.
 */
class ThreeDS2PaymentActivity : AppCompatActivity() {

    private lateinit var viewModel: PaymentViewModel
    private var progressDialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_threeds_payment)
        // Throws if the screen is opened other than through startPayment.
        val cardNumber = SdkUiInitializer.apiLayer!!.paymentParams!!.cardNumber
        viewModel = ViewModelProvider(this).get(PaymentViewModel::class.java)
        viewModel.loading.observe(this) { showLoading(it) }
        // Each step's result starts the next step. step() makes sure a recreated screen does not
        // start it twice.
        viewModel.arqResponse.step { viewModel.fetchBinInfo(cardNumber) }
        // arqResponse has a value by now, because BIN info is asked for only after it arrived.
        viewModel.binInfoResponse.step { viewModel.initiatePayment(viewModel.arqResponse.value!!) }
        viewModel.challengeResponse.step { viewModel.startChallenge(this, it) }
        viewModel.authorizationReady.step { viewModel.startAuthorization(APICommand.AuthorizePayment) }
        viewModel.authenticationOnlyDone.step { viewModel.startAuthentication() }
        viewModel.fallbackRequired.step { viewModel.startFallback() }
        viewModel.fallbackPostData.observe(this) { showFallbackPage(it) }
        viewModel.finished.observe(this) { finish() }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back counts as the user's cancel, and the screen closes.
                SdkUiInitializer.callback?.onPaymentCancel(true)
                viewModel.finished.value = true
            }
        })
        // A recreated screen keeps the running flow instead of starting device details again.
        if (savedInstanceState != null) return
        viewModel.loading.value = true
        viewModel.initialiseDeviceDetails(this, CardData(cardNumber))
    }

    /** A step's result is handled once, not again by the screen recreated after a configuration change. */
    private fun <T> LiveData<T>.step(handle: (T) -> Unit) = observe(this@ThreeDS2PaymentActivity) { if (viewModel.handled.add(this)) handle(it) }

    private fun showLoading(loading: Boolean) {
        if (loading) {
            // An open dialog is reused, so repeated true values don't stack dialogs. Cancelling it
            // goes through the back handler, so it reports the user's cancel.
            progressDialog = progressDialog ?: ProgressDialog(this).apply { setOnCancelListener { onBackPressedDispatcher.onBackPressed() }; show() }
        } else {
            progressDialog?.dismiss()
            progressDialog = null
        }
    }

    /** The page's JavaScript reaches the bridge as "PayU". */
    private fun showFallbackPage(postData: String) {
        val webView = ActivityCompat.requireViewById<WebView>(this, R.id.payu_fallback_webview)
        // Needed for the page to reach the bridge.
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = WebViewClient()
        webView.addJavascriptInterface(WebViewResultBridge(this), "PayU")
        // The body is URL-encoded, so its bytes are plain ASCII.
        webView.postUrl(SdkUiInitializer.apiLayer!!.fallbackUrl, postData.toByteArray())
    }

    /** Whatever ended the flow, the 3DS SDK is freed for the next payment. */
    override fun onDestroy() {
        // The dialog is dismissed first so its window does not outlive the activity.
        showLoading(false)
        // Only a finishing screen cleans up. A screen recreated after a configuration change keeps
        // the transaction.
        if (isFinishing) SdkUiInitializer.apiLayer?.clean()
        super.onDestroy()
    }
}
