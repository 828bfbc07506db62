/*
 * Builds JSON analytics events and sends them through a single PAYU_ANALYTICS client. Both log
 * methods create the client on first use. They then add event_key and event_value, plus sdkTime in
 * the duration variant, to the common fields from buildEventJson. buildEventJson reads SdkConfig,
 * Build and ActivityManager on every call.
 */
package com.payu.threeDS2.utils

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.os.Build
import com.payu.payuanalytics.analytics.factory.AnalyticsFactory
import com.payu.payuanalytics.analytics.model.AnalyticsType
import com.payu.payuanalytics.analytics.model.PayUAnalytics
import com.payu.threeDS2.config.SdkConfig
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Keeps a single analytics client and the application context of the activity that created it.
 * Later calls reuse both.
 */
object PayUAnalyticsLogger {
    private var payUAnalytics: PayUAnalytics? = null
    /**
     * Only the first activity's application context is kept. application_version in every event
     * comes from its package name.
     */
    private var context: Context? = null

    fun logEvent(act: Activity, key: String, msg: String) {
        // The context is stored before buildEventJson runs, so application_version is filled in
        // from the very first event.
        if (payUAnalytics == null) {
            this.context = act.applicationContext
            payUAnalytics =
                AnalyticsFactory(act).getAnalyticsClass(AnalyticsType.PAYU_ANALYTICS) as PayUAnalytics
        }

        val js = buildEventJson(act)
        js.put("event_key", key)
        js.put("event_value", msg)

        payUAnalytics?.log(js.toString())
    }


    fun logEventWithDuration(act: Activity, key: String, msg: String, ms: Long) {
        if (payUAnalytics == null) {
            this.context = act.applicationContext
            payUAnalytics =
                AnalyticsFactory(act).getAnalyticsClass(AnalyticsType.PAYU_ANALYTICS) as PayUAnalytics
        }

        val js = buildEventJson(act)
        js.put("event_key", key)
        js.put("event_value", msg)
        // The duration is sent as a string of milliseconds.
        js.put("sdkTime", ms.toString())

        payUAnalytics?.log(js.toString())
    }

    fun buildEventJson(cont: Context): JSONObject {
        val eventJson = JSONObject()
        // The timestamp uses the device's default time zone and locale.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val date = Date()

        eventJson.put("ts", dateFormat.format(date))
        eventJson.put("sdkIntegration", findPayuCallerClass())
        eventJson.put("SDK version", "1.0.14")
        eventJson.put("application_version", context?.packageName)
        eventJson.put("loggingSDK", "com.payu.threeDS2 1.0.14")
        // org.json's put removes the key for a null value, so a null transaction id or merchant
        // key leaves that field out of the event.
        eventJson.put("txnid", SdkConfig.transactionId)
        eventJson.put("merchant_key", SdkConfig.merchantKey)

        val deviceName =
            Build.MANUFACTURER + "_" + Build.MODEL
        val androidVersion = Build.VERSION.SDK_INT
        var activityManager =
            cont.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val totalMemoryInfo =
            ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(totalMemoryInfo)
        // Dividing by 1048576 converts bytes to whole MiB, with integer division truncating.
        val totalMemory = totalMemoryInfo.totalMem / 1048576L
        activityManager = cont.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memoryInfo =
            ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)
        val freeMemory = memoryInfo.availMem / 1048576L
        // The last part is the free-memory share. For example, 2048 MiB free of 4096 gives 50%,
        // producing M_X_34_50% for manufacturer M, model X and API level 34.
        eventJson.put(
            "device_details",
            deviceName + "_" + androidVersion + "_" + ((freeMemory * 100 / totalMemory).toString() + "%")
        )

        return eventJson
    }

    // Returns the class name of the last com.payu frame on the current stack.
    fun findPayuCallerClass(): String? {
        var caller: StackTraceElement? = null
        val st = Thread.currentThread().stackTrace
        // Stack frames run from the innermost call outward, so overwriting on each match keeps the
        // outermost com.payu frame. The result is null when no frame matches.
        for (element in st) {
            if (element.className.startsWith("com.payu")) {
                caller = element
            }
        }
        return caller?.className
    }

}
