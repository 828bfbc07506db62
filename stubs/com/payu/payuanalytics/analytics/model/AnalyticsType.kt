// Stand-in for the analytics library (the maker's, not served): the kinds of client.
package com.payu.payuanalytics.analytics.model

enum class AnalyticsType {
    PAYU_ANALYTICS,
    CLEVERTAP
}
