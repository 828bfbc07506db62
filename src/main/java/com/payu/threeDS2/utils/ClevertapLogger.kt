/*
 * Sends one analytics event per call through an analytics client that is created lazily and kept
 * in the object for later calls. Each event is a map holding the event name, an identity made by
 * joining the transaction id and merchant key from SdkConfig, and an evtData map of status, device
 * and SDK details.
 */
package com.payu.threeDS2.utils

import android.content.Context
import android.os.Build
import com.payu.payuanalytics.analytics.factory.AnalyticsFactory
import com.payu.payuanalytics.analytics.model.AnalyticsConfig
import com.payu.payuanalytics.analytics.model.AnalyticsType
import com.payu.payuanalytics.analytics.model.ClevertapAnalytics
import com.payu.threeDS2.config.SdkConfig

object ClevertapLogger {
    private var clevertapAnalytics: ClevertapAnalytics? = null

    fun logEvent(
        context: Context,
        eventName: String,
        transactionStatus: String
    ) {
        // The client is built only on the first call, with the context passed then. Later contexts
        // are not used for it.
        if (clevertapAnalytics == null) {
            val payuAnalyticsConfig = AnalyticsConfig()
            payuAnalyticsConfig.initiatorIdentifier = "com.payu.threeDS2"
            payuAnalyticsConfig.ctAccountId = "YOUR_CLEVERTAP_ACCOUNT_ID"
            payuAnalyticsConfig.ctPassCode = "YOUR_CLEVERTAP_PASSCODE"

            clevertapAnalytics = AnalyticsFactory(
                context,
                payuAnalyticsConfig
            ).getAnalyticsClass(AnalyticsType.CLEVERTAP) as ClevertapAnalytics
        }

        val clevertapEvent = HashMap<String, Any>()
        val eventMap = HashMap<String, String>()
        val txnId = SdkConfig.transactionId
        val merchantkey = SdkConfig.merchantKey

        clevertapEvent["evtName"] = eventName
        clevertapEvent["identity"] = txnId + merchantkey
        clevertapEvent["type"] = "event"

        // An empty status, as ChallengeStatusHandler passes, leaves the status key out.
        if (transactionStatus.isNotEmpty()) {
            eventMap["status"] = transactionStatus
        }

        // A null merchant key or transaction id leaves its key out of evtData.
        if (merchantkey != null) {
            eventMap["Merchant Identifier"] = merchantkey
        }
        eventMap["Device"] = "Android"
        // Manufacturer and model are joined with a space, so manufacturer M and model X give "M
        // X".
        eventMap["Device name"] = Build.MANUFACTURER + " " + Build.MODEL
        val releaseVersion = Build.VERSION.RELEASE // e.g. "7.0"
        eventMap["Device version"] = releaseVersion
        eventMap["SDK version"] = "1.0.14"

        if (txnId != null) {
            eventMap["Transaction identifier"] = txnId
        }
        clevertapEvent["evtData"] = eventMap

        clevertapAnalytics?.log(clevertapEvent)
    }

}
