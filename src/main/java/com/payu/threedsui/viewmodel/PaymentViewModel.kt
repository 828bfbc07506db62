/*
 * Runs the 3DS2 payment flow through SdkUiInitializer.apiLayer and reports outcomes to
 * SdkUiInitializer.callback, and both must be set before any method runs. Each start or fetch
 * method records a command and passes this object to the API layer as its callback. onSuccess or
 * onError then publishes the next step in a LiveData field. Every terminal path clears loading,
 * reports to the merchant callback, calls clean() and sets finished. Fields are written with
 * .value, so these methods must run on the main thread.
 */
package com.payu.threedsui.viewmodel

import android.app.Application
import android.app.Activity
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.payu.threedsbase.data.CardData
import com.payu.threedsbase.data.PArqResponse
import com.payu.threedsbase.data.apiRequest.CardBinInfoRequest
import com.payu.threedsbase.data.apiResponse.BinInfoResponse
import com.payu.threedsbase.data.apiResponse.PArsResponse
import com.payu.threedsbase.enums.APICommand
import com.payu.threedsbase.enums.TransactionFlowType
import com.payu.threedsbase.interfaces.listeners.PayU3DS2Callback
import com.payu.threedsbase.interfaces.listeners.PayUHashGeneratedListener
import com.payu.threedsui.SdkUiInitializer
import org.json.JSONObject
import java.util.HashMap

/**
 * onSuccess dispatches on pendingCommand, so it must name the call in flight before a result
 * arrives. Once finished (the end of the flow, or back), results are dropped.
 */
class PaymentViewModel(application: Application) : AndroidViewModel(application), PayU3DS2Callback {

    /**
     * arqResponse, binInfoResponse, challengeResponse, authorizationReady, authenticationOnlyDone
     * and fallbackPostData each carry a next step. fallbackRequired asks for the fallback path,
     * and finished marks the end of the flow.
     */
    val arqResponse = MutableLiveData<PArqResponse>()
    val binInfoResponse = MutableLiveData<BinInfoResponse>()
    val loading = MutableLiveData<Boolean>()
    val finished = MutableLiveData<Boolean>()
    val fallbackRequired = MutableLiveData<Boolean>()
    val challengeResponse = MutableLiveData<PArsResponse>()
    val authenticationOnlyDone = MutableLiveData<Boolean>()
    val fallbackPostData = MutableLiveData<String>()
    val authorizationReady = MutableLiveData<Boolean>()
    /**
     * This is null after startFallback, so results then fall to the else branch. onError also
     * reads it to decide whether fallback applies.
     */
    private var pendingCommand: APICommand? = null
    /** The step results the screen has handled. */
    val handled = HashSet<LiveData<*>>()

    /**
     * context must be an Activity because it is cast for initialise3DSService. Status 0 means
     * success at both steps, and the device details are then published in arqResponse. On a
     * failure, the flow falls through to fallbackRequired when fallback is allowed; otherwise the
     * error is reported, which needs a non-null errorMessage, and the flow is finished.
     */
    fun initialiseDeviceDetails(context: Context, cardData: CardData) {
        val initializeResponse = SdkUiInitializer.apiLayer!!.initialise3DSService(context as Activity)
        if (initializeResponse.status == 0) {
            val extractDeviceDetailsResponse = SdkUiInitializer.apiLayer!!.extractDeviceDetails(cardData)
            if (extractDeviceDetailsResponse.status == 0) {
                arqResponse.value = extractDeviceDetailsResponse.result as PArqResponse
                return
            } else {
                if (!SdkUiInitializer.apiLayer!!.isFallbackAllowed()) {
                    loading.value = false
                    SdkUiInitializer.apiLayer!!.logData(
                        "Device Details",
                        "Flow Completed marked because fallback was not passed by merchant"
                    )
                    SdkUiInitializer.callback!!.onError(extractDeviceDetailsResponse.status, extractDeviceDetailsResponse.errorMessage!!)
                    SdkUiInitializer.apiLayer!!.clean()
                    finished.value = true
                    return
                }
            }
        } else {
            if (!SdkUiInitializer.apiLayer!!.isFallbackAllowed()) {
                loading.value = false
                SdkUiInitializer.apiLayer!!.logData(
                    "SDK Initialisation",
                    "Flow Completed marked because fallback was not passed by merchant"
                )
                SdkUiInitializer.callback!!.onError(initializeResponse.status, initializeResponse.errorMessage!!)
                SdkUiInitializer.apiLayer!!.clean()
                finished.value = true
                return
            }
        }
        fallbackRequired.value = true
    }

    override fun onSuccess(response: Any) {
        if (finished.value == true) return
        when (pendingCommand) {
            APICommand.BinInfo -> {
                val binInfo = response as BinInfoResponse
                // Only a version starting with "2." continues: "2.1.0" passes, while null, "" or
                // "1.0.2" goes to fallback, or to error 106 when fallback is not allowed.
                if (binInfo.messageVersion.isNullOrEmpty() || !binInfo.messageVersion!!.startsWith("2.")) {
                    if (SdkUiInitializer.apiLayer!!.isFallbackAllowed()) {
                        loading.value = false
                        fallbackRequired.value = true
                    } else {
                        loading.value = false
                        SdkUiInitializer.callback!!.onError(
                            106,
                            "Card is not supported on 3DS2.0 flow"
                        )
                        SdkUiInitializer.apiLayer!!.clean()
                        finished.value = true
                    }
                    return
                }
                // The version is stored on the payment params before binInfoResponse is published;
                // the safe calls skip this if apiLayer or paymentParams is null.
                SdkUiInitializer.apiLayer?.paymentParams?.setThreeDSVersion(binInfo.messageVersion)
                binInfoResponse.value = binInfo
            }
            APICommand.InitiatePayment -> {
                val parsResponse = response as PArsResponse
                // The comparison is case-sensitive. Frictionless goes straight to authorization (or
                // authentication only), Challenge goes to the observer, and anything else fails.
                if (parsResponse.threeDSTransStatus.equals(
                        TransactionFlowType.Frictionless.value, false)) {
                    // These set pendingCommand, so the next onSuccess is handled as their result.
                    if (SdkUiInitializer.apiLayer!!.isAuthenticationOnly()) startAuthentication()
                    else startAuthorization(APICommand.AuthorizePayment)
                } else if (parsResponse.threeDSTransStatus.equals(
                        TransactionFlowType.Challenge.value, false)) {
                    challengeResponse.value = parsResponse
                } else {
                    loading.value = false
                    SdkUiInitializer.callback!!.onError(
                        1,
                        "Transaction failed"
                    )
                    SdkUiInitializer.apiLayer!!.clean()
                    finished.value = true
                }
            }
            APICommand.AuthorizePayment -> {
                loading.value = false
                // The response text is parsed as JSON, and a missing metaData object or statusCode
                // throws JSONException. Only "E000" counts as success; any other code goes to
                // onPaymentFailure with the raw response.
                val paymentModel = JSONObject(response.toString())
                val metaData: JSONObject = paymentModel.getJSONObject("metaData")
                val statusCode: String = metaData.getString("statusCode")
                if (!statusCode.equals(
                        "E000")) {
                    SdkUiInitializer.callback?.onPaymentFailure(response)
                } else {
                    SdkUiInitializer.callback?.onPaymentSuccess(response)
                }
                // clean and finished follow the merchant callback on both branches, so the flow
                // ends whatever the status.
                SdkUiInitializer.apiLayer!!.clean()
                finished.value = true
            }
            APICommand.AuthenticatePayment -> {
                loading.value = false
                val paymentModel = JSONObject(response.toString())
                // Only the exact status "FAILURE" is a failure, and it is reported with the
                // errorMessage field; any other value reports success with the whole response.
                val status: String = paymentModel.getString("status")
                if (status == "FAILURE") {
                    SdkUiInitializer.callback?.onPaymentFailure(paymentModel.getString("errorMessage"))
                } else {
                    SdkUiInitializer.callback?.onPaymentSuccess(response)
                }
                SdkUiInitializer.apiLayer!!.clean()
                finished.value = true
            }
            APICommand.ChallengeFlow -> {
                loading.value = false
                // The challenge result is a status string, and only "Y" succeeds. The next step is
                // published as a flag rather than started here, so pendingCommand stays
                // ChallengeFlow until another start method runs.
                val transactionResult = response as String
                if (transactionResult == "Y") {
                    if (SdkUiInitializer.apiLayer!!.isAuthenticationOnly()) {
                        authenticationOnlyDone.value = true
                    } else {
                        authorizationReady.value = true
                    }
                } else {
                    loading.value = false
                    SdkUiInitializer.callback!!.onError(
                        1,
                        "Transaction failed"
                    )
                    SdkUiInitializer.apiLayer!!.clean()
                    finished.value = true
                }
            }
            else -> {
                // Other API calls don't return anything observer can observe
            }
        }
    }

    /**
     * command becomes the branch that the next onSuccess takes; the Frictionless path passes
     * AuthorizePayment.
     */
    fun startAuthorization(command: APICommand) {
        pendingCommand = command
        loading.value = true
        SdkUiInitializer.apiLayer!!.authorizePayment(this)
    }

    /**
     * This does not set loading. While BinInfo is pending, an onError with fallback allowed
     * becomes fallbackRequired instead of ending the flow.
     */
    fun fetchBinInfo(cardNumber: String?) {
        pendingCommand = APICommand.BinInfo
        SdkUiInitializer.apiLayer!!.fetchBinInfo(CardBinInfoRequest(cardNumber), this)
    }

    /**
     * The result is a PArsResponse whose threeDSTransStatus chooses the frictionless, challenge or
     * failed path in onSuccess.
     */
    fun initiatePayment(pArqResponse: PArqResponse) {
        pendingCommand = APICommand.InitiatePayment
        SdkUiInitializer.apiLayer!!.initiatePayment(pArqResponse, this)
    }

    /**
     * The result arrives as a status string and is handled in the ChallengeFlow branch of
     * onSuccess.
     */
    fun startChallenge(activity: Activity, pArsResponse: PArsResponse) {
        pendingCommand = APICommand.ChallengeFlow
        SdkUiInitializer.apiLayer!!.startChallenge(activity, pArsResponse, this)
    }

    /**
     * Used instead of authorization when apiLayer reports authentication only.
     */
    fun startAuthentication() {
        pendingCommand = APICommand.AuthenticatePayment
        loading.value = true
        SdkUiInitializer.apiLayer!!.authenticatePayment(this)
    }

    fun startFallback() {
        // Nothing is pending, so an error here ends the flow instead of asking for fallback again.
        pendingCommand = null
        // Cleared by FallbackDataListener when the post data arrives, or by onError.
        loading.value = true
        SdkUiInitializer.apiLayer!!.generateFallbackPostData(this, FallbackDataListener(this))
    }

    /**
     * Hash generation goes to the merchant callback, which receives the SDK's listener unchanged.
     */
    override fun generateHash(map: HashMap<String, String>, hashGenerationListener: PayUHashGeneratedListener) {
        SdkUiInitializer.callback!!.generateHash(map, hashGenerationListener)
    }

    override fun onError(errorCode: Int, errorMessage: String) {
        if (finished.value == true) return
        // Fallback replaces the error only during a bin lookup with fallback allowed, and every
        // other error ends the flow. Code 5 calls onPaymentCancel(true); any other code, such as
        // 106, calls onError with that code and its message.
        if (SdkUiInitializer.apiLayer!!.isFallbackAllowed() && pendingCommand == APICommand.BinInfo) {
            fallbackRequired.value = true
        } else {
            loading.value = false
            if (errorCode == 5) {
                SdkUiInitializer.callback?.onPaymentCancel(true)
            } else {
                SdkUiInitializer.callback?.onError(errorCode, errorMessage)
            }
            SdkUiInitializer.apiLayer?.clean()
            finished.value = true
        }
    }
}
