package com.payu.threeDS2.utils

import com.payu.threedsbase.interfaces.listeners.PayUHashGeneratedListener
import java.util.Timer
import kotlin.jvm.internal.Ref

/**
 * Wraps the merchant's [delegate] listener so that a hash arriving after the timeout is not delivered.
 *
 * Sets [hashReceived] to true only after the delivery decision is made.
 *
 * [timedOut] is shared with [HashTimeoutTask]:
 *  - If timedOut == true  → timeout already reported the error; suppress this callback.
 *  - If timedOut == false → timeout hasn't fired yet; deliver hash so the timeout stays silent.
 */
internal class GuardedHashListener(
    private val timedOut: Ref.BooleanRef,
    private val delegate: PayUHashGeneratedListener,
    private val hashReceived: Ref.BooleanRef,
    private val timer: Timer
) : PayUHashGeneratedListener {
    /**
     * If the timeout has already fired, the hash is dropped, because the merchant was already
     * given an error.
     */
    override fun onHashGenerated(hashData: HashMap<String, String>) {
        if (!timedOut.element) {
            delegate.onHashGenerated(hashData)
        }
        // This is set after delivery whether or not the hash was passed on, so a later timeout run
        // stays silent.
        hashReceived.element = true
        timer.cancel()
    }
}
