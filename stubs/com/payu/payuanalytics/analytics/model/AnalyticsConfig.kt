// Stand-in for the analytics library (the maker's, not served): who logs, and the event
// service's account.
package com.payu.payuanalytics.analytics.model

class AnalyticsConfig {
    var initiatorIdentifier: String? = null
    var ctAccountId: String? = null
    var ctPassCode: String? = null
}
