// Stand-in for the analytics library (the maker's, not served): keeps each JSON event it is given,
// oldest first, instead of sending it.
package com.payu.payuanalytics.analytics.model

class PayUAnalytics {
    val events = ArrayList<String>()

    fun log(event: String) {
        synchronized(events) { events.add(event) }
    }
}
