package com.payu.ui.model.utils

import android.os.SystemClock

/** Guards buttons against repeated taps. */
object MultipleClickHandler {
    /**
     * A single time is shared by every button, so a tap on one blocks taps on any other within the
     * interval.
     */
    private var lastClickTime = 0L

    /** True, and the tap is counted, when the last counted tap was at least [interval] ms ago. */
    fun isSafeOnClickListener(interval: Long = 1000L): Boolean {
        // elapsedRealtime is monotonic, so changes to the wall clock do not affect the interval.
        val now = SystemClock.elapsedRealtime()
        // Zero means no tap has been counted yet, so the first tap always passes.
        if (lastClickTime != 0L && now - lastClickTime < interval) return false
        lastClickTime = now
        return true
    }
}
