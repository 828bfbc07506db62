package com.payu.threeDS2.network

import android.app.Activity
import com.payu.paymentparamhelper.HashCommand
import com.payu.paymentparamhelper.HashStringHelper
import com.payu.paymentparamhelper.PaymentParams
import com.payu.paymentparamhelper.PaymentPostParams
import com.payu.threeDS2.config.PayUConfig
import com.payu.threeDS2.config.SdkConfig
import com.payu.threeDS2.utils.ChallengeStatusHandler
import com.payu.threeDS2.utils.HexColorValidator
import com.payu.threeDS2.utils.PayUAnalyticsLogger
import com.payu.threeDS2.utils.SdkParamsPopulator
import com.payu.threeDS2.utils.ThreeDS2Mapper
import com.payu.threeDS2.utils.TransactionHolder
import com.payu.threedsbase.data.CardData
import com.payu.threedsbase.data.PArqResponse
import com.payu.threedsbase.data.PayU3DS2Config
import com.payu.threedsbase.data.PayU3DS2Response
import com.payu.threedsbase.data.apiResponse.PArsResponse
import com.payu.threedsbase.interfaces.listeners.FallbackPostDataListener
import com.payu.threedsbase.interfaces.listeners.PayU3DS2BaseCallback
import com.payu.threedsbase.interfaces.listeners.PayU3DS2Callback
import com.payu.threedsbase.interfaces.listeners.PayUHashGeneratedListener
import com.wibmo.threeds2.sdk.ChallengeParameters
import com.wibmo.threeds2.sdk.ThreeDS2Service
import com.wibmo.threeds2.sdk.cfg.UiCustomization
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * The merchant's entry to the 3DS2 client, built with the merchant's activity and config. The
 * steps of a card payment run in order: initialise3DSService, extractDeviceDetails, fetchBinInfo,
 * initiatePayment, then startChallenge when the payment result asks for one, and authorizePayment
 * or, for authentication only, authenticatePayment. clean() ends the flow.
 */
class ApiLayer(var activity: Activity?, val config: PayU3DS2Config) {

    /** The payment in progress, set by the merchant before the flow starts. */
    var paymentParams: PaymentParams? = null

    /**
     * These write shared objects. The key of the ApiLayer built last is the one every later 3DS2
     * call reads.
     */
    init {
        PayUConfig.merchantKey = config.merchantKey
        PayUConfig.isAuthOnlyEnabled = config.isAuthenticationOnly
        SdkConfig.merchantKey = config.merchantKey
    }

    /**
     * Initialises the 3DS SDK with the merchant's colours and fonts. Status 0 carries the device
     * warnings as a List of PayU3DS2DeviceWarning; status 1 the SDK's error.
     */
    fun initialise3DSService(activity: Activity): PayU3DS2Response = try {
        // Any exception here, including one from uiCustomization, becomes status 1 instead of
        // reaching the merchant.
        ThreeDS2Service.INSTANCE.initialize(activity, uiCustomization())
        PayU3DS2Response(0, ThreeDS2Mapper.toDeviceWarnings(ThreeDS2Service.INSTANCE.warnings))
    } catch (e: Exception) {
        // A null exception message arrives as the text "null".
        PayU3DS2Response(1, errorMessage = e.message.toString())
    }

    /**
     * Creates the SDK transaction for the card's scheme and keeps it in TransactionHolder. Status 0
     * carries the PArqResponse for the payment call; status 1 the SDK's error.
     */
    fun extractDeviceDetails(cardData: CardData): PayU3DS2Response = try {
        // The first digit picks the scheme's directory server id. A missing number or an unmatched
        // digit gives "".
        val transaction = ThreeDS2Service.INSTANCE.createTransaction(directoryServerId(cardData.cardNumber), "2.2.0")
        // startChallenge and clean both reach the transaction through this holder. A later call
        // replaces the one held.
        TransactionHolder.transaction = transaction
        val request = transaction.authenticationRequestParameters
        // getString throws when crv, kty, x or y is absent, which turns the step into status 1.
        val ephemeralKey = JSONObject(request.sdkEphemeralPublicKey)
        PayU3DS2Response(0, PArqResponse().apply {
            sdkEncData = request.deviceData
            sdkAppID = request.sdkAppID
            sdkReferenceNumber = request.sdkReferenceNumber
            sdkTransID = request.sdkTransactionID
            crv = ephemeralKey.getString("crv")
            kty = ephemeralKey.getString("kty")
            x = ephemeralKey.getString("x")
            y = ephemeralKey.getString("y")
        })
    } catch (e: Exception) {
        PayU3DS2Response(1, errorMessage = e.message.toString())
    }

    /** The request is a CardBinInfoRequest; the result a BinInfoResponse. */
    fun fetchBinInfo(request: Any, callback: PayU3DS2Callback) = BinInfoClient(this).fetchBinInfo(request, callback)

    /**
     * Validates [paymentParams], adds the SDK data of [pArqResponse] and has the merchant sign the
     * payment; PaymentHashListener sends it. The result is a PArsResponse.
     */
    fun initiatePayment(pArqResponse: PArqResponse, callback: PayU3DS2Callback) {
        // The merchant must set paymentParams before this call. If it is null, the !! throws
        // outside any try.
        val params = paymentParams!!
        // Invalid params go to callback.onError, and the flow stops before any hash is asked for.
        if (!isValid(PaymentParamsValidator(this), params, callback)) return
        // Set before the hash request, so this payment's analytics events carry its txnid.
        SdkConfig.transactionId = params.txnId
        // pArqResponse's data goes into params before params are handed on for the hash string.
        SdkParamsPopulator().populateSdkInfo(pArqResponse, params)
        callback.generateHash(HashStringHelper().getHashString(params), PaymentHashListener(callback, PaymentFlow(this), params))
    }

    /**
     * Runs the challenge of a payment whose result asked for one on the SDK's screen, shown on
     * [activity]. The result is the transaction status ("Y" authenticated).
     */
    fun startChallenge(activity: Activity, pArsResponse: PArsResponse, callback: PayU3DS2BaseCallback) {
        // Needs the transaction extractDeviceDetails stored. Before that call or after clean(),
        // the !! below throws.
        val challengeParameters = ChallengeParameters().apply {
            threeDSServerTransactionID = pArsResponse.threeDSServerTransID
            acsTransactionID = pArsResponse.acsTransID
            acsRefNumber = pArsResponse.acsReferenceNumber
            acsSignedContent = pArsResponse.acsSignedContent
        }
        // The handler gets the challenge's start time in a mutable holder.
        val startTime = Ref.LongRef().apply { element = System.currentTimeMillis() }
        // The SDK times out in minutes: the "05" sent as sdkMaxTimeout.
        TransactionHolder.transaction!!.doChallenge(activity, challengeParameters, ChallengeStatusHandler(activity, startTime, callback), 5)
    }

    /** Validates [paymentParams] again and authorizes the payment; the result is the gateway's JSON. */
    fun authorizePayment(callback: PayU3DS2Callback) {
        val params = paymentParams!!
        // The same validator instance also goes to the listener.
        val validator = PaymentParamsValidator(this)
        if (!isValid(validator, params, callback)) return
        // The authorize hash string is built from the key, the command and txnId only.
        callback.generateHash(
            HashStringHelper().getHashString(params.key, HashCommand.AuthorizePaymentHash, params.txnId),
            AuthorizePaymentHashListener(callback, validator, params)
        )
    }

    /** Fetches the authentication data of the last payment, by its reference id. */
    fun authenticatePayment(callback: PayU3DS2Callback) {
        // The reference id must come from a payment result first. The key is taken from
        // PayUConfig, so paymentParams is not needed here.
        val referenceId = PayUConfig.referenceId!!
        callback.generateHash(
            HashStringHelper().getHashString(PayUConfig.merchantKey!!, HashCommand.AuthenticatePaymentHash, referenceId),
            AuthenticatePaymentHashListener(callback, RequestContext(this), referenceId)
        )
    }

    /**
     * The 3DS1 fallback: has the merchant sign [paymentParams] and hands their post body to
     * [listener], for the page at [fallbackUrl]. A missing field goes to the callback's onError.
     */
    fun generateFallbackPostData(callback: PayU3DS2Callback, listener: FallbackPostDataListener) {
        val params = paymentParams!!
        callback.generateHash(HashStringHelper().getHashString(params), object : PayUHashGeneratedListener {
            override fun onHashGenerated(map: HashMap<String, String>) {
                // If the map lacks PaymentHash's name, hash stays null and the build reports
                // "Mandatory param hash is missing" through onError.
                params.hash = map[HashCommand.PaymentHash.hashName]
                // "CC" becomes both pg and bankcode.
                val postData = PaymentPostParams(params, "CC").paymentPostParams
                if (postData.status == "SUCCESS") listener.onFallbackPostDataGenerated(postData.result)
                else callback.onError(postData.code, postData.result)
            }
        })
    }

    /** The gateway's payment page, where the fallback post data goes. */
    val fallbackUrl: String
        get() = ApiRequest().apply {
            // The URL is set through ApiRequest so its setter can swap the test host for
            // payu.gateway.url. The production host never matches that pattern and stays as
            // written.
            url = if (config.isProduction) "https://secure.payu.in/_payment" else "https://test.payu.in/_payment"
        }.url!!

    fun isFallbackAllowed(): Boolean = config.isFallbackAllowed

    fun isAuthenticationOnly(): Boolean = config.isAuthenticationOnly

    /**
     * activity must still be set, or the !! throws.
     */
    fun logData(key: String, message: String) = PayUAnalyticsLogger.logEvent(activity!!, key, message)

    /** Ends the flow: closes the transaction and frees the SDK for the next one. */
    fun clean() {
        // The transaction is closed before the SDK is cleaned up. When no transaction is held,
        // close is skipped and only the cleanup runs.
        TransactionHolder.transaction?.close()
        TransactionHolder.transaction = null
        ThreeDS2Service.INSTANCE.cleanup()
    }

    /**
     * Returns false after reporting. Whenever the validator sets errorCode, it must also set
     * errorMessage, which is read with !!.
     */
    private fun isValid(validator: PaymentParamsValidator, params: PaymentParams, callback: PayU3DS2Callback): Boolean {
        val error = validator.validate(params)
        error.errorCode?.let { callback.onError(it, error.errorMessage!!) }
        return error.errorCode == null
    }

    /** Colours the validator refuses keep the SDK's defaults. */
    private fun uiCustomization() = UiCustomization().apply {
        if (HexColorValidator.isValidHexColor(config.primaryColor)) primaryColor = config.primaryColor
        if (HexColorValidator.isValidHexColor(config.textColor)) textColor = config.textColor
        if (HexColorValidator.isValidHexColor(config.buttonTextColor)) buttonTextColor = config.buttonTextColor
        // A null font or button case keeps the SDK's default.
        config.fontName?.let { fontType = ThreeDS2Mapper.toFontType(it) }
        config.buttonTextCase?.let { buttonTextTransform = ThreeDS2Mapper.toButtonTextCase(it) }
    }

    /** The card scheme's registered id names its directory server. */
    private fun directoryServerId(cardNumber: String?) = when (cardNumber?.firstOrNull()) {
        '4' -> "A000000003"
        '2', '5' -> "A000000004"
        '3' -> "A000000025"
        '6' -> "A000000524"
        else -> ""
    }
}
