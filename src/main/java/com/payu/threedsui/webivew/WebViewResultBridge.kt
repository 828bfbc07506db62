/*
 * Turns payment results that page JavaScript reports through this bridge into one SDK callback and
 * then finishes the hosting activity. Each of onSuccess, onFailure and onPayuFailure stores a
 * response and the success flag, then restarts a countdown of config.merchantResponseTimeout
 * milliseconds. When the countdown ends, or cancelTimerAndDeliver is called, the stored responses
 * go as a map to onPaymentSuccess or onPaymentFailure. onCancel skips the countdown: it shows a
 * toast, sets RESULT_CANCELED, reports onPaymentCancel(true) and finishes. The activity state is
 * checked both before and after each hop to the UI thread, so nothing runs once the activity is
 * finishing or destroyed.
 */
package com.payu.threedsui.webivew

import android.app.Activity
import android.content.Intent
import android.os.CountDownTimer
import android.webkit.JavascriptInterface
import android.widget.Toast
import com.payu.threedsui.SdkUiInitializer

class WebViewResultBridge(private val activity: Activity) {

    private var timeoutTimer: CountDownTimer? = null
    /**
     * Set by onSuccess and onFailure only, and kept across calls, so the delivered map holds the
     * latest value of each response, or null if none arrived.
     */
    private var merchantResponse: String? = null
    private var payUResponse: String? = null
    /**
     * The last call decides the flag, so onPayuFailure after onSuccess turns the delivery into a
     * failure.
     */
    private var success: Boolean = false

    @JavascriptInterface
    fun onSuccess(result: String) {
        merchantResponse = result
        success = true
        // Restarting the countdown on each report delays delivery until the timeout has passed
        // after the most recent report.
        startTimeoutTimer()
    }

    @JavascriptInterface
    fun onFailure(result: String?) {
        merchantResponse = result
        success = false
        startTimeoutTimer()
    }

    @JavascriptInterface
    fun onPayuFailure(result: String) {
        payUResponse = result
        success = false
        startTimeoutTimer()
    }

    @JavascriptInterface
    fun onCancel() {
        // The result argument is not read by the other overload, so both overloads cancel the same
        // way.
        onCancel("")
    }

    @JavascriptInterface
    fun onCancel(result: String) {
        if (activity.isFinishing || activity.isDestroyed) return
        activity.runOnUiThread { showCancelAndFinish() }
    }

    private fun showCancelAndFinish() {
        // Checked again because the activity may start finishing between posting this runnable and
        // running it.
        if (activity.isFinishing || activity.isDestroyed) return
        val resultIntent = Intent()
        Toast.makeText(
            activity,
            "User cancelled it, please verify with your server.",
            Toast.LENGTH_SHORT
        ).show()
        activity.setResult(Activity.RESULT_CANCELED, resultIntent)
        SdkUiInitializer.callback?.onPaymentCancel(true)
        activity.finish()
    }

    private fun startTimeoutTimer() {
        // Requires SdkUiInitializer.apiLayer to be set before any result arrives, since the !!
        // throws otherwise.
        val sdkApiLayer = SdkUiInitializer.apiLayer!!
        // Cancelling first keeps at most one countdown pending per bridge.
        timeoutTimer?.cancel()

        val merchantResponseTimeout =
            sdkApiLayer.config.merchantResponseTimeout

        // onTick does nothing, so only onFinish matters: with a timeout of 5000, delivery happens
        // about five seconds after the last report.
        timeoutTimer = object : CountDownTimer(
            merchantResponseTimeout,
            1000
        ) {

            override fun onTick(millisUntilFinished: Long) {}

            override fun onFinish() {
                if (activity.isFinishing || activity.isDestroyed) return
                activity.runOnUiThread {
                    if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                    cancelTimerAndDeliver()
                }
            }
        }.start()
    }


    fun cancelTimerAndDeliver() {
        // Stops the countdown so that an early call does not get a second delivery from the timer.
        timeoutTimer?.cancel()
        if (activity.isFinishing || activity.isDestroyed) return
        activity.runOnUiThread { deliverResultAndFinish() }
    }

    private fun deliverResultAndFinish() {
        if (activity.isFinishing || activity.isDestroyed) return

        // Both keys are always present, and a response that never arrived is sent as null.
        if (success) {
            SdkUiInitializer.callback?.onPaymentSuccess(
                hashMapOf(
                    "merchantResponse" to merchantResponse,
                    "payUResponse" to payUResponse
                )
            )
        } else {
            SdkUiInitializer.callback?.onPaymentFailure(
                hashMapOf(
                    "merchantResponse" to merchantResponse,
                    "payUResponse" to payUResponse
                )
            )
        }
        activity.finish()
    }
}
