// Stand-in for the analytics library (the maker's, not served): hands out one client per type,
// and each client keeps the events it is given.
package com.payu.payuanalytics.analytics.factory

import android.content.Context
import com.payu.payuanalytics.analytics.model.AnalyticsConfig
import com.payu.payuanalytics.analytics.model.AnalyticsType
import com.payu.payuanalytics.analytics.model.ClevertapAnalytics
import com.payu.payuanalytics.analytics.model.PayUAnalytics

/** The context and config are not needed here: events stay in memory. */
@Suppress("UNUSED_PARAMETER")
class AnalyticsFactory(context: Context, config: AnalyticsConfig? = null) {

    fun getAnalyticsClass(type: AnalyticsType): Any = when (type) {
        AnalyticsType.PAYU_ANALYTICS -> payUAnalytics
        AnalyticsType.CLEVERTAP -> clevertapAnalytics
    }

    companion object {
        val payUAnalytics = PayUAnalytics()
        val clevertapAnalytics = ClevertapAnalytics()
    }
}
