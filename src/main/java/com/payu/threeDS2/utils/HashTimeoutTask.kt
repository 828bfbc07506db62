/*
 * Runs once on the timer thread and races GuardedHashListener through the two shared flags. The
 * error is posted only when neither the timeout has fired nor a hash has arrived.
 */
package com.payu.threeDS2.utils

import android.os.Handler
import android.os.Looper
import com.payu.threedsbase.interfaces.listeners.PayU3DS2Callback
import java.util.Timer
import java.util.TimerTask
import kotlin.jvm.internal.Ref

/**
 * A [TimerTask] that reports a hash-fetch timeout to the merchant unless the hash has already arrived.
 */
internal class HashTimeoutTask(
    private val timedOut: Ref.BooleanRef,
    private val hashReceived: Ref.BooleanRef,
    private val callback: PayU3DS2Callback,
    private val timer: Timer
) : TimerTask() {
    override fun run() {
        if (!timedOut.element && !hashReceived.element) {
            // Posting to the main looper runs the merchant callback on the main thread, not on the
            // timer thread.
            Handler(Looper.getMainLooper()).post { reportTimeout(callback) }
        }
        // This is set even when no error is posted, so a hash arriving afterward is dropped by
        // GuardedHashListener.
        timedOut.element = true
        timer.cancel()
    }

    companion object {
        fun reportTimeout(callback: PayU3DS2Callback) {
            // Code 1 marks a hash that was not received.
            callback.onError(1, "Hash not received")
        }
    }
}
