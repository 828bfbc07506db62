/*
 * Validates a card BIN lookup, asks the host for a hash through the caller's callback, then posts
 * the hashed request and turns the reply into a BinInfoResponse or an error. fetchBinInfo checks
 * the input and starts a 10-second timeout. The timeout shares its flag objects and timer with a
 * guarded wrapper around BinInfoHashListener. When the hash arrives, that listener builds the form
 * body and sends it with NetworkClient. BinInfoResponseListener parses the reply, logs the outcome
 * with its elapsed time and reports to the same callback.
 */
package com.payu.threeDS2.network

import com.payu.paymentparamhelper.HashCommand
import com.payu.paymentparamhelper.HashStringHelper
import com.payu.paymentparamhelper.PaymentParams
import com.payu.threeDS2.config.PayUConfig
import com.payu.threeDS2.interfaces.listeners.ApiResultListener
import com.payu.threeDS2.utils.GuardedHashListener
import com.payu.threeDS2.utils.HashGenerator
import com.payu.threeDS2.utils.HashTimeoutTask
import com.payu.threeDS2.utils.PayUAnalyticsLogger
import com.payu.threedsbase.data.ErrorResponse
import com.payu.threedsbase.data.apiRequest.CardBinInfoRequest
import com.payu.threedsbase.data.apiResponse.BinInfoResponse
import com.payu.threedsbase.interfaces.listeners.PayU3DS2Callback
import com.payu.threedsbase.interfaces.listeners.PayUHashGeneratedListener
import io.ktor.http.HttpMethod
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import java.util.Timer

/**
 * apiLayer supplies the activity used for every analytics log and the config whose production
 * switch picks the endpoint.
 */
class BinInfoClient(
    private val apiLayer: ApiLayer,
) {

    /**
     * request must be a CardBinInfoRequest, or the cast throws. A validation error is reported
     * through callback.onError, and the method returns before any timer or hash work starts.
     */
    fun fetchBinInfo(request: Any,callback: PayU3DS2Callback) {
        val binInfoParams = PaymentParams()
        val binRequest = request as CardBinInfoRequest

        binInfoParams.cardBin = binRequest.cardDetails
        binInfoParams.key = PayUConfig.merchantKey
        val errorResponse = ErrorResponse()
        // Card details are checked before the merchant key, so when both are empty only code 101
        // is reported.
        if (binInfoParams.cardBin.isNullOrEmpty()) {
            PayUAnalyticsLogger.logEvent(
                apiLayer.activity!!,
                "Bin Info API",
                "Bin Info Validation Card details cannot be null or empty"
            )

            errorResponse.errorCode = 101
            errorResponse.errorMessage = "Card details cannot be null or empty"
        } else if (binInfoParams.key.isNullOrEmpty()) {
            PayUAnalyticsLogger.logEvent(
                apiLayer.activity!!,
                "Bin Info API",
                "Bin Info Validation Merchant key cannot be null or empty"
            )
            errorResponse.errorCode = 102
            errorResponse.errorMessage = "Merchant key cannot be null or empty"
        }

        val errorCode = errorResponse.errorCode
        val errorMessage = errorResponse.errorMessage

        // A non-null code means one of the validation branches ran. Each branch sets the code and
        // the message together, so both checks pass and the method returns here.
        if (errorCode != null) {
            if (errorMessage != null) {
                callback.onError(
                    errorCode, errorMessage
                )
                return
            }
        }

        val binInfoHashListener = BinInfoHashListener(callback, this, binInfoParams)

        // Builds the string the host must hash for the BIN command. It stays null only when key is
        // null, and then no hash is requested.
        val hashParams = binInfoParams.let { params ->
            params.key?.let { key ->
                HashStringHelper().getHashString(key, HashCommand.BinInfoHash)
            }
        }

        // Flags shared by the timeout task and the hash listener
        val timedOut = Ref.BooleanRef()
        val hashReceived = Ref.BooleanRef()

        // Start timeout task; its timer is cancelled once the task has run or the hash arrives
        val timer = Timer()
        // The delay is 10000 ms, the same ten seconds as NetworkClient's connect, write and read
        // timeouts.
        timer.schedule(HashTimeoutTask(timedOut, hashReceived, callback, timer), 10000)

        if (hashParams != null) {
            // The listener gets the same flag objects and timer as the timeout task, so both work
            // on one shared state.
            callback.generateHash(hashParams, GuardedHashListener(timedOut, binInfoHashListener, hashReceived, timer))
        }

    }

    /**
     * Runs when the host returns the hash map. It needs binInfoClient only for apiLayer (endpoint
     * choice and activity), and paymentParams to build the form body.
     */
    class BinInfoHashListener(
        private val callback: PayU3DS2Callback,
        private val binInfoClient: BinInfoClient,
        private val paymentParams: PaymentParams
    ) : PayUHashGeneratedListener {

        override fun onHashGenerated(map: HashMap<String, String>) {
            // Only the entry named for the BIN command is read. A missing or empty value ends with
            // code 105, and no request is sent.
            val binInfoHashValue = map.get(HashCommand.BinInfoHash.hashName)
            if (!binInfoHashValue.isNullOrEmpty()) {
                // The hash name, hash value and params are combined into the form-encoded body
                // posted below.
                val binInfoPostData = HashGenerator.generatePostData(
                    HashCommand.BinInfoHash.hashName,
                    binInfoHashValue,
                    paymentParams
                )
                val request = ApiRequest().apply {
                    // config.isProduction picks the live or the test host. Both use the same path
                    // and query.
                    url = if (binInfoClient.apiLayer.config.isProduction) {
                        "https://info.payu.in/merchant/postservice.php?form=2"
                    } else {
                        "https://apitest.payu.in/merchant/postservice.php?form=2"
                    }
                    body = binInfoPostData.toString()
                }
                // A new NetworkClient is made for each request, and its result callbacks arrive on
                // the main thread.
                NetworkClient().execute(
                    HttpMethod.Post,
                    request,
                    BinInfoResponseListener(binInfoClient, callback)
                )
            } else {
                callback.onError(
                    105, "Hash cannot be null"
                )
            }
        }
        /**
         * Turns the NetworkClient result into a callback outcome. Here timestamp is the elapsed
         * time in milliseconds measured by NetworkClient, and it is passed on to the duration
         * logs.
         */
        class BinInfoResponseListener(
            private val binInfoClient: BinInfoClient,
            private val callback: PayU3DS2Callback
        ) : ApiResultListener {
            override fun onSuccess(response: Any, timestamp: Long) {
                // NetworkClient only calls onSuccess for a body that parses as a JSON object.
                // getInt still throws JSONException if status is absent.
                val jsonResponse = JSONObject(response.toString())
                val status = jsonResponse.getInt("status")
                // Only status 1 counts as success. Any other value goes to the message branch
                // below.
                if (status == 1) {
                    // With data present, bins_data must exist, and so must every getString field
                    // (card_type, is_domestic, issuing_bank, bin, category), or JSONException is
                    // thrown. The opt fields fall back to empty or 0. Without data, bins is null
                    // and code 1 is reported.
                    val bins = if (jsonResponse.has("data")) {
                        val jsonData =
                            jsonResponse.getJSONObject("data").getJSONObject("bins_data")
                        BinInfoResponse().apply {
                            cardType = jsonData.getString("card_type")
                            isDomestic = jsonData.getString("is_domestic")
                            setAtmPinCard(jsonData.optString("is_atmpin_card"));
                            issuingBank = jsonData.getString("issuing_bank")
                            bin = jsonData.getString("bin")
                            category = jsonData.getString("category")
                            otpOnTheFly = jsonData.optInt("is_otp_on_the_fly")
                            siSupported = jsonData.optInt("is_si_supported")
                            messageVersion = jsonData.optString("messageVersion")
                        }
                    } else null
                    if (bins != null) {
                        PayUAnalyticsLogger.logEventWithDuration(
                            binInfoClient.apiLayer.activity!!,
                            "Bin Info API",
                            "",
                            timestamp
                        )
                        callback.onSuccess(bins)
                    } else {
                        PayUAnalyticsLogger.logEventWithDuration(
                            binInfoClient.apiLayer.activity!!,
                            "Bin Info API",
                            "Something went wrong, please try again",
                            timestamp
                        )
                        callback.onError(
                            1, "Something went wrong, please try again"
                        )
                    }
                } else {
                    // The server's msg is used when it is non-empty, otherwise the generic text.
                    // The code in this branch is always 1.
                    val optErrorMsg = jsonResponse.optString("msg")
                    PayUAnalyticsLogger.logEventWithDuration(
                        binInfoClient.apiLayer.activity!!,
                        "Bin Info API",
                        "Error " + if (optErrorMsg.isNullOrEmpty()) {
                            "Something went wrong, please try again"
                        } else {
                            jsonResponse.optString("msg")
                        },
                        timestamp
                    )
                    val errorMsg =
                        if (!jsonResponse.optString("msg").isNullOrEmpty()) jsonResponse.optString("msg")
                        else "Something went wrong, please try again"
                    callback.onError(1, errorMsg)
                }
            }
            /**
             * Validation, transport and HTTP errors from NetworkClient are logged and forwarded
             * unchanged, keeping its code of 1, 500 or 504.
             */
            override fun onError(code: Int, errorResponse: String, timestamp: Long) {
                PayUAnalyticsLogger.logEventWithDuration(
                    binInfoClient.apiLayer.activity!!,
                    "Bin Info API",
                    "Error $errorResponse",
                    timestamp
                )
                callback.onError(code, errorResponse)
            }
        }
    }
}
