// Stand-in for the analytics library (the maker's, not served): keeps each event map it is given,
// oldest first, instead of sending it to the event service.
package com.payu.payuanalytics.analytics.model

class ClevertapAnalytics {
    val events = ArrayList<HashMap<String, Any>>()

    fun log(event: HashMap<String, Any>) {
        synchronized(events) { events.add(event) }
    }
}
