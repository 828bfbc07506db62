/*
 * Receives the challenge events from the 3DS SDK, logs each one to analytics with a duration, and
 * turns the outcome into one callback result: success with the transaction status, or an error
 * with a numeric code and a message. startTime is a mutable holder shared with the code that
 * starts the challenge, so a reset here also changes what that code sees. Each duration is the
 * current time minus its value. The completed, cancelled and timeout paths skip analytics when the
 * activity is finishing or destroyed, but they still notify the callback.
 */
package com.payu.threeDS2.utils

import android.app.Activity
import com.payu.threedsbase.interfaces.listeners.PayU3DS2BaseCallback
import com.wibmo.threeds2.sdk.ChallengeStatusReceiver
import com.wibmo.threeds2.sdk.event.ACSPageEvents
import com.wibmo.threeds2.sdk.event.CompletionEvent
import com.wibmo.threeds2.sdk.event.ProtocolErrorEvent
import com.wibmo.threeds2.sdk.event.RuntimeErrorEvent
import kotlin.jvm.internal.Ref

class ChallengeStatusHandler(
    private val activity: Activity,
    private val startTime: Ref.LongRef,
    private val callback: PayU3DS2BaseCallback
) : ChallengeStatusReceiver {
    override fun acsPageActionTaken(acsUiEvent: ACSPageEvents) {
        // Once the challenge page has loaded, the logged duration is the render time, measured
        // from whatever startTime held at that point, such as the challenge start.
        if (acsUiEvent == ACSPageEvents.THREEDS_ACS_LOADED) {
            if (!activity.isDestroyed && !activity.isFinishing) {
                PayUAnalyticsLogger.logEventWithDuration(activity, "threeds_ch_render_time", acsUiEvent.name, (System.currentTimeMillis() - startTime.element))
            }
        }else if(acsUiEvent == ACSPageEvents.OTP_AUTO_SUBMIT || acsUiEvent == ACSPageEvents.SUBMIT_OTP){
            // After this reset, later completion, cancel and error durations count from the OTP
            // submission instead of the challenge start. For example, an OTP submitted at 10,000
            // ms and completed at 12,500 ms logs 2,500.
            startTime.element = System.currentTimeMillis()
        }

        // Every page event goes to ClevertapLogger, whichever branch ran. The empty status keeps
        // the status key out of that event.
        ClevertapLogger.logEvent(activity, acsUiEvent.name, "");
    }

    override fun cancelled(completionEvent: CompletionEvent) {
        if (!activity.isDestroyed && !activity.isFinishing) {
            PayUAnalyticsLogger.logEventWithDuration(activity, "Challenge Flow", "ThreeDS SDK Challenge Response " + completionEvent.error, System.currentTimeMillis() - startTime.element)
        }
        // Cancellation reports error code 5 with the SDK's error text.
        callback.onError(5, completionEvent.error)
    }

    override fun completed(completionEvent: CompletionEvent) {
        if (!activity.isDestroyed && !activity.isFinishing) {
            PayUAnalyticsLogger.logEventWithDuration(activity, "Challenge Flow", "ThreeDS SDK Challenge Response " + completionEvent.transactionStatus, System.currentTimeMillis() - startTime.element)
        }
        callback.onSuccess(completionEvent.transactionStatus)
    }

    override fun protocolError(protocolErrorEvent: ProtocolErrorEvent) {
        // Only the protocol-error path closes the held transaction before reporting. A null holder
        // is skipped.
        TransactionHolder.transaction?.close()

        // A null error message and an empty description both fall back to the generic text.
        // Protocol and runtime errors both use code 4, and these two paths log without checking
        // the activity state.
        if (protocolErrorEvent.errorMessage?.errorDescription.isNullOrEmpty()) {
            PayUAnalyticsLogger.logEventWithDuration(activity, "Challenge Flow", "ThreeDS SDK Challenge Response ThreeDS SDK Challenge Response: Protocol error is null ", System.currentTimeMillis() - startTime.element)
            callback.onError(4, "Something went wrong, please try again")
        }else{
            PayUAnalyticsLogger.logEventWithDuration(activity, "Challenge Flow", "ThreeDS SDK Challenge Response " + protocolErrorEvent.errorMessage.errorDescription, System.currentTimeMillis() - startTime.element)
            callback.onError(4, protocolErrorEvent.errorMessage.errorDescription)
        }
    }

    override fun runtimeError(runtimeErrorEvent: RuntimeErrorEvent) {
        if (runtimeErrorEvent.errorMessage.isNullOrEmpty()) {
            PayUAnalyticsLogger.logEventWithDuration(activity, "Challenge Flow", "ThreeDS SDK Challenge Response ThreeDS SDK Challenge Response: Run time error is null", System.currentTimeMillis() - startTime.element)
            callback.onError(4, "Something went wrong, please try again")
        }else{
            PayUAnalyticsLogger.logEventWithDuration(activity, "Challenge Flow", "ThreeDS SDK Challenge Response " + runtimeErrorEvent.errorMessage, System.currentTimeMillis() - startTime.element)
            callback.onError(4, runtimeErrorEvent.errorMessage)
        }
    }

    override fun timedout() {
        if (!activity.isDestroyed && !activity.isFinishing) {
            PayUAnalyticsLogger.logEventWithDuration(activity, "Challenge Flow", "ThreeDS SDK Challenge Response Time out", System.currentTimeMillis() - startTime.element)
        }
        // A timeout reports code 3 with a fixed message.
        callback.onError(3, "Time out")
    }
}
