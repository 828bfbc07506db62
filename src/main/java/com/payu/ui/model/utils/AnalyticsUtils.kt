package com.payu.ui.model.utils

import android.content.Context
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentType
import com.payu.payuanalytics.analytics.factory.AnalyticsFactory
import com.payu.payuanalytics.analytics.model.AnalyticsType
import com.payu.payuanalytics.analytics.model.PayUAnalytics
import com.payu.ui.SdkUiInitializer
import org.json.JSONObject

/** The checkout screens' analytics events, each a JSON event with the payment's key and txnid. */
object AnalyticsUtils {
    /** A tap on a second-level option, e.g. (UPI, "Other"). */
    fun logL2ClickEvents(context: Context, paymentType: PaymentType, option: String) =
        logEvent(context, "L2 Click", "${paymentType.name} $option")

    /** Payment started from [screen] with [paymentOption], e.g. ("L3 UPI", "New VPA"). */
    fun logMakePaymentEvent(context: Context, paymentOption: PaymentOption, screen: String, option: String) =
        logEvent(context, "Make Payment", "$screen|$option|${paymentOption.bankName}")

    /**
     * Without API-layer params, txnid and merchant_key are null. JSONObject.put with null removes
     * the key, so the event omits them.
     */
    internal fun logEvent(context: Context, key: String, value: String) {
        val params = SdkUiInitializer.apiLayer?.payUPaymentParams
        // An example event is {"event_key":"L2 Click","event_value":"UPI Other", ...}.
        val event = JSONObject().put("event_key", key).put("event_value", value)
            .put("txnid", params?.transactionId).put("merchant_key", params?.key)
        (AnalyticsFactory(context).getAnalyticsClass(AnalyticsType.PAYU_ANALYTICS) as PayUAnalytics).log(event.toString())
    }
}
