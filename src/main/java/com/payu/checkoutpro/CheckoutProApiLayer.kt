/*
 * Runs the checkout engine's gateway calls over OkHttp. Most calls go through postService, which
 * has signed ask the merchant to hash the command and then has post send the form. Payments go
 * through pay, which signs the payment hash and posts paymentForm's fields. Gateway answers are
 * parsed as JSON and handed to their callbacks through mainHandler. fetchPaymentOptions comes
 * first: it stores checkoutOptions, which schemeLogo and lookupCardBin's EMI bank match read. The
 * answers map caches the default-var1 commands for the engine's lifetime.
 */
package com.payu.checkoutpro

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import com.payu.assetprovider.AssetProvider
import com.payu.assetprovider.BitmapCallback
import com.payu.base.listeners.CheckoutProListener
import com.payu.base.listeners.HashGenerationListener
import com.payu.base.listeners.OnCalculateEmiListener
import com.payu.base.listeners.OnCardBinInfoListener
import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.listeners.OnFetchPaymentOptionsListener
import com.payu.base.listeners.OnValidateOfferListener
import com.payu.base.models.BankAccountDetails
import com.payu.base.models.BaseApiLayer
import com.payu.base.models.CardBinInfo
import com.payu.base.models.CardOption
import com.payu.base.models.CardScheme
import com.payu.base.models.CardType
import com.payu.base.models.CheckoutProConfig
import com.payu.base.models.EMIOption
import com.payu.base.models.ImageDetails
import com.payu.base.models.IfscDetails
import com.payu.base.models.ImageParam
import com.payu.base.models.InternalConfig
import com.payu.base.models.PayUPaymentParams
import com.payu.base.models.PayUToolbar
import com.payu.base.models.PaymentModel
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentState
import com.payu.base.models.PaymentType
import com.payu.base.models.SavedCardOption
import com.payu.base.models.UPIOption
import com.payu.base.models.ValidateOfferDetails
import com.payu.base.models.ValidateOfferInfo
import com.payu.base.models.calculateEmi.CalculateEmiRequest
import com.payu.base.models.calculateEmi.EmiDetails
import com.payu.checkoutpro.factory.HashParamsBuilder
import com.payu.checkoutpro.utils.CardSchemeResolver
import com.payu.threeDS2.network.ApiRequest
import com.payu.ui.SdkUiInitializer
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException

/**
 * The engine behind [CheckoutPro.open]. Every gateway call builds its hash string with
 * [HashParamsBuilder], has the merchant's [listener] sign it, then posts to the gateway; answers
 * are handed on on the main thread.
 */
internal class CheckoutProApiLayer(
    private val context: Context,
    payUPaymentParams: PayUPaymentParams,
    config: CheckoutProConfig,
    private val listener: CheckoutProListener
) : BaseApiLayer(payUPaymentParams, config) {

    /**
     * Moves results and errors off OkHttp's threads and the merchant's hash callback onto the main
     * thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Errors go to the merchant's onError, not to the listener passed in, so that listener hears
     * only of success.
     */
    override fun fetchPaymentOptions(listener: OnFetchPaymentOptionsListener?) {
        // The same fallback as the hash string's.
        val credential = payUPaymentParams.userCredential.takeUnless { it.isNullOrEmpty() } ?: "default"
        postService(payUPaymentParams, PAYMENT_DETAILS, mapOf("var1" to credential), this.listener::onError) {
            val options = PaymentOptionsParser.parse(it)
            // Stored before the listener runs, so any screen it opens already finds the options.
            checkoutOptions = options
            listener?.onPaymentOptionsFetched(options)
        }
    }

    /**
     * For card logos it first looks for the network's logo among the fetched card options, and
     * otherwise uses the option's own imageURL.
     */
    override fun getImageForPaymentOption(imageParam: ImageParam, listener: OnFetchImageListener) {
        val option = imageParam.paymentOption
        val scheme = (option as? CardOption)?.cardBinInfo?.cardScheme
        val url = (if (imageParam.isCardType && scheme != null) schemeLogo(scheme) else null) ?: option.imageURL
        // With no URL at all, the listener is called at once on the caller's thread with only the
        // placeholder.
        if (url == null) {
            listener.onImageGenerated(ImageDetails(null, imageParam.defaultResource))
            return
        }
        // AssetProvider answers synchronously from its cache, or else after its background fetch.
        // The placeholder is always passed along, so the screen can fall back when the image is
        // null.
        AssetProvider.getImage(url, object : BitmapCallback {
            override fun onBitmapReceived(imageDetails: com.payu.assetprovider.model.ImageDetails) {
                // A Drawable such as a parsed picture is used as it is, and a Bitmap is wrapped
                // with this context's resources. Anything else, including the null of a failed
                // fetch, gives a null image.
                val image = when (val drawable = imageDetails.drawable) {
                    is Drawable -> drawable
                    is Bitmap -> BitmapDrawable(context.resources, drawable)
                    else -> null
                }
                listener.onImageGenerated(ImageDetails(image, imageParam.defaultResource))
            }
        })
    }

    /** The logo of the card mode's option for [scheme]. */
    private fun schemeLogo(scheme: CardScheme): String? =
        checkoutOptions?.paymentModes?.firstOrNull { it.type == PaymentType.CARD }?.options
            ?.firstOrNull { (it as? CardOption)?.cardBinInfo?.cardScheme == scheme }?.imageURL

    override fun validateOfferDetails(
        category: String,
        cardNumber: String?,
        bankCode: String?,
        vpa: String?,
        listener: OnValidateOfferListener
    ) {
        // With no chosen offer there is nothing to check. The null answer is still posted, so the
        // listener is called later, as on the other paths.
        val offerKey = InternalConfig.offerInfo?.offerKey
        if (offerKey == null) {
            mainHandler.post { listener.onValidateOfferResponse(null) }
            return
        }
        // The offer key goes into a copied additional-params map for the hash builder, and the
        // merchant's own map is left unchanged.
        val params = payUPaymentParams.copy(
            additionalParams = HashMap(payUPaymentParams.additionalParams ?: emptyMap()).apply { put("offerKeys", offerKey) }
        )
        // var4 is the first instrument given: the card number, else the bank code, else the VPA.
        // When all three are null, post leaves the field out.
        val fields = mapOf(
            "var1" to offerKey, "var2" to params.amount, "var3" to category, "var4" to (cardNumber ?: bankCode ?: vpa)
        )
        // Any failure is reported as a null answer, whether it comes from signing, the network or
        // a status other than 1.
        postService(params, CHECK_OFFER, fields, { _, _ -> listener.onValidateOfferResponse(null) }) { json ->
            val offers = json.optJSONArray("offers")
            // A missing offers array gives an empty list, and a missing discount reads as NaN
            // through optDouble.
            val details = (0 until (offers?.length() ?: 0)).map { i ->
                val offer = offers!!.getJSONObject(i)
                ValidateOfferDetails(offer.optString("offerKey"), offer.optString("offerType"), offer.optDouble("discount"))
            }
            listener.onValidateOfferResponse(ValidateOfferInfo(json.getBoolean("isValid"), details))
        }
    }

    /**
     * The BIN's details (check_isDomestic), then the issuing banks down and the EMI banks' BINs,
     * each asked once per checkout; the EMI bank is the one of the fetched EMI options.
     */
    override fun lookupCardBin(cardBin: String, listener: OnCardBinInfoListener) {
        // card_bin is put into a copy of the additional params for the hash builder.
        val params = payUPaymentParams.copy(
            additionalParams = HashMap(payUPaymentParams.additionalParams ?: emptyMap()).apply { put("card_bin", cardBin) }
        )
        // Any failure in the three calls gives the all-null answer, with isBankDown false.
        val failed = { _: Int, _: String -> listener.onCardBinInfo(null, null, false, null) }
        // The calls are nested, so the listener runs only after all three have answered. A later
        // lookup reuses the cached bank-status and EMI answers and posts only the BIN check.
        postService(params, CHECK_BIN, mapOf("var1" to cardBin), failed) { bin ->
            answerOnce(BANK_STATUS, failed) { status ->
                answerOnce(EMI_BINS, failed) { emi ->
                    val info = CardBinInfo().apply {
                        // Matched by name, so "DC" gives CardType.DC. A missing or unknown type
                        // leaves the field null.
                        cardType = CardType.values().firstOrNull { it.name == bin.optString("cardType") }
                        cardScheme = CardSchemeResolver.resolveScheme(bin.optString("cardScheme"))
                        // Only "Y" counts as domestic; a missing value or any other value gives
                        // "international".
                        cardCategory = if (bin.optString("isDomestic") == "Y") "domestic" else "international"
                    }
                    // An empty or missing issuing bank becomes null, which never appears in the
                    // down-bank list, so the bank is then reported up.
                    val bank = bin.optString("issuingBank").takeIf { it.isNotEmpty() }
                    // Takes the bank code of the first EMI bank whose BIN list holds this exact
                    // BIN, or null when none does.
                    val emiCode = emi.optJSONArray("banks").objects().firstOrNull { cardBin in it.optJSONArray("bins").strings() }?.optString("bankCode")
                    // Searches the banks under each fetched EMI type for one whose bankCode equals
                    // that code. It gives null if the options have not been fetched.
                    val emiBank = checkoutOptions?.paymentModes?.firstOrNull { it.type == PaymentType.EMI }?.options
                        ?.flatMap { it.optionList.orEmpty() }?.firstOrNull { (it.otherParams as? Map<*, *>)?.get("bankCode") == emiCode }
                    listener.onCardBinInfo(info, bank, bank in status.optJSONArray("downIssuingBanks").strings(), emiBank)
                }
            }
        }
    }

    /**
     * Holds answerOnce's answers by command. Entries are written in result callbacks on the main
     * thread, and only successful answers are stored, so a failed call is asked again on the next
     * lookup.
     */
    private val answers = HashMap<String, JSONObject>()

    /** The answer of a command whose var1 is "default", asked once. */
    private fun answerOnce(command: String, onError: (Int, String) -> Unit, onResult: (JSONObject) -> Unit) =
        answers[command]?.let(onResult) ?: postService(payUPaymentParams, command, mapOf("var1" to "default"), onError) {
            answers[command] = it
            onResult(it)
        }

    /**
     * A null array reads as empty, so checks against a missing list simply find no match.
     */
    private fun JSONArray?.strings(): List<String> = if (this == null) emptyList() else (0 until length()).map { getString(it) }

    private fun JSONArray?.objects(): List<JSONObject> = if (this == null) emptyList() else (0 until length()).map { getJSONObject(it) }

    override fun calculateEmiApi(request: CalculateEmiRequest, listener: OnCalculateEmiListener) {
        // The hash string signs the amount of the request, which is the amount sent.
        val params = payUPaymentParams.copy(amount = request.amount.toString())
        // The amount is a Double's text, so 1000.0 is sent and signed as "1000.0". Offer keys are
        // joined with commas, and with none the var2 field is omitted.
        val fields = mapOf("var1" to params.amount, "var2" to request.offerKeys?.joinToString(","))
        // Signing and gateway errors reach onCalculateEmiError with their message only; the code
        // is dropped.
        postService(params, EMI_AMOUNTS, fields, { _, message -> listener.onCalculateEmiError(message) }) { json ->
            val emi = json.getJSONArray("emi")
            // Each entry of the emi array becomes one EmiDetails, in the gateway's order.
            val details = (0 until emi.length()).map { i ->
                val tenure = emi.getJSONObject(i)
                EmiDetails(
                    tenure.getString("bankCode"), tenure.getString("tenureCode"), tenure.getInt("months"),
                    tenure.getDouble("emiAmount"), tenure.getDouble("interestCharged"), tenure.getDouble("totalAmount")
                )
            }
            listener.onCalculateEmiResponse(ArrayList(details))
        }
    }

    /** The open checkout host shows the screen of the payment state; an EMI bank's follows what its kind asks. */
    override fun updatePaymentState(paymentModel: PaymentModel, toolbar: PayUToolbar?) {
        val option = paymentModel.paymentOption
        // Only an EMI bank option whose flow state exists and has no state yet is given one, so a
        // state the caller set is kept. The state comes from the option's emiKind: "NBFC" gives
        // CardnumMobileTenureEligibility, and a missing or unlisted kind gives
        // CardTenureEligibility.
        if (option is EMIOption && option.isBankOption) paymentModel.paymentFlowState?.takeIf { it.paymentState == null }?.paymentState =
            EMI_STATES[(option.otherParams as? Map<*, *>)?.get("emiKind")] ?: PaymentState.CardTenureEligibility
        // Nothing is shown when no checkout view model is open.
        SdkUiInitializer.checkoutViewModel?.updatePaymentState(paymentModel, toolbar)
    }

    /**
     * Signed as payment_source and sent with no extra fields.
     */
    override fun makePayment(paymentOption: PaymentOption) = pay(paymentOption, PAYMENT, emptyMap())

    /** Posts the payment form of [paymentOption] with [extra] fields, signed as [hashName]. */
    private fun pay(paymentOption: PaymentOption, hashName: String, extra: Map<String, String?>) {
        // Missing additional params are replaced by an empty map before the hash is built.
        signed(payUPaymentParams.run { copy(additionalParams = additionalParams ?: HashMap()) }, hashName, listener::onError) { hash ->
            val url = gatewayUrl("https://secure.payu.in/_payment", "https://test.payu.in/_payment")
            // extra is added after the form, so its keys override the form's, such as a wallet
            // payment's phone or a mandate's amount. Only status "success" counts as paid; any
            // other or missing status sends the whole JSON to onPaymentFailure.
            post(url, paymentForm(paymentOption, hash) + extra, listener::onError) { json ->
                if (json.optString("status") == "success") listener.onPaymentSuccess(json.toString())
                else listener.onPaymentFailure(json.toString())
                // The close event is set after either outcome, while network and hash errors go to
                // onError and leave it unset.
                SdkUiInitializer.checkoutViewModel?.closeEvent?.value = true
            }
        }
    }

    /**
     * This is not a postservice command, so no hash is asked for. An empty or missing bank, or any
     * failure, gives null, and a missing branch gives an empty string.
     */
    override fun fetchIfscDetails(ifscCode: String, onResult: (IfscDetails?) -> Unit) =
        post(gatewayUrl("https://info.payu.in/ifsc", "https://apitest.payu.in/ifsc"), mapOf("ifsc" to ifscCode), { _, _ -> onResult(null) }) {
            onResult(it.optString("bank").takeIf(String::isNotEmpty)?.let { bank -> IfscDetails(ifscCode, bank, it.optString("branch")) })
        }

    /**
     * A payment signed as a standing instruction: its details go as the hash string has them (the
     * JSON after the six empty fields), the amount is the e-NACH amount when one is given.
     */
    override fun submitMandate(paymentOption: PaymentOption, account: BankAccountDetails) {
        // Without standing-instruction params, the error is reported at once on the caller's
        // thread and nothing is posted.
        val si = payUPaymentParams.payUSIParams ?: return listener.onError(HASH_ERROR, "Missing standing instruction")
        // The SI hash string is built here only to take its details part. Its trailing separator
        // is cut off, together with the free-trial flag when that flag is set.
        val siDetails = HashParamsBuilder(payUPaymentParams).generateHashParams(SI_PAYMENT)["hashString"]
            ?.substringAfter("||||||")?.removeSuffix(if (si.isFreeTrial) "|1|" else "|")
        // free_trial is null, and so left out, unless the trial is free. A non-empty enach_amount
        // string replaces the payment amount, and the account type is uppercased, so "Savings" is
        // sent as "SAVINGS".
        pay(paymentOption, SI_PAYMENT, mapOf(
            "si" to "1", "si_details" to siDetails, "free_trial" to if (si.isFreeTrial) "1" else null,
            "amount" to ((payUPaymentParams.additionalParams?.get("enach_amount") as? String)?.takeIf(String::isNotEmpty) ?: payUPaymentParams.amount),
            "account_holder_name" to account.holderName, "bank_account_number" to account.accountNumber, "ifsc_code" to account.ifsc,
            "account_type" to account.accountType.uppercase(), "auth_type" to account.authType
        ))
    }

    /** var1 is the wallet's (or EMI tenure's) code, the phone, the PAN if any and the amount, as JSON. */
    override fun checkEligibility(paymentOption: PaymentOption, phone: String, pan: String?, onResult: (ArrayList<String>?) -> Unit) {
        // In org.json, put with a null bankCode removes the key and putOpt skips a null pan, so
        // only known values are sent.
        val var1 = JSONObject().put("bankCode", (paymentOption.otherParams as? Map<*, *>)?.get("bankCode"))
            .put("mobile", phone).putOpt("pan", pan).put("amount", payUPaymentParams.amount).toString()
        withVar1(ELIGIBILITY, var1, { _, _ -> onResult(null) }) { json ->
            val offers = json.optJSONArray("offers")?.let { o -> (0 until o.length()).map(o::getString) }.orEmpty()
            // Not eligible gives null even when offers are listed, and eligible with no offers
            // gives an empty list.
            onResult(if (json.optBoolean("eligible")) ArrayList(offers) else null)
        }
    }

    /**
     * Only isVPAValid 1 yields a name. A valid VPA without payerAccountName yields an empty
     * string.
     */
    override fun validateVPA(vpa: String, onResult: (String?) -> Unit) = withVar1(VALIDATE_VPA, vpa, { _, _ -> onResult(null) }) {
        onResult(if (it.optInt("isVPAValid") == 1) it.optString("payerAccountName") else null)
    }

    /** A command whose hash string takes its var1 from the additional params under the command's name. */
    private fun withVar1(command: String, var1: String, onError: (Int, String) -> Unit, onResult: (JSONObject) -> Unit) {
        // The map is copied, so the merchant's own additional params never receive command keys.
        val params = payUPaymentParams.copy(additionalParams = HashMap(payUPaymentParams.additionalParams ?: emptyMap()).apply { put(command, var1) })
        postService(params, command, mapOf("var1" to var1), onError, onResult)
    }

    /**
     * The phone field overrides the params' phone in the posted form.
     */
    override fun makeWalletPayment(paymentOption: PaymentOption, phone: String) = pay(paymentOption, PAYMENT, mapOf("phone" to phone))

    /**
     * The payment fields for [option]: "pg" and "bankCode" from its otherParams, else from the
     * card type; a VPA pays by UPI collect; a saved card by its token; a new card by its details.
     */
    private fun paymentForm(option: PaymentOption, hash: String): Map<String, String?> {
        val params = payUPaymentParams
        val codes = option.otherParams as? Map<*, *>
        // When otherParams lack the codes, pg and bankcode fall back to the card type, or to "CC"
        // when the BIN lookup gave none. A debit card with cardType DC and no codes sends pg "DC"
        // and bankcode "DC".
        val cardCode = (option as? CardOption)?.cardBinInfo?.cardType?.name ?: "CC"
        // A LinkedHashMap, so the body keeps this field order. Null values are dropped later by
        // post.
        val form = linkedMapOf(
            "key" to params.key, "txnid" to params.transactionId, "amount" to params.amount,
            "productinfo" to params.productInfo, "firstname" to params.firstName, "email" to params.email,
            "phone" to params.phone, "user_credentials" to params.userCredential,
            "pg" to ((codes?.get("pg") as? String) ?: cardCode).uppercase(),
            "bankcode" to if (option is UPIOption && option.vpa != null) "UPI" else codes?.get("bankCode") as? String ?: cardCode,
            "offer_key" to InternalConfig.offerInfo?.offerKey, "splitRequest" to params.splitPaymentDetails, "hash" to hash
        )
        // Sent as the hash string has them: a missing udf is the text "null".
        (1..5).forEach { form["udf$it"] = "${params.additionalParams?.get("udf$it") as? String}" }
        // SavedCardOption is tested before CardOption because it is a subclass. EMIOption is also
        // a CardOption, so it sends full card details. Other options add no instrument fields.
        when (option) {
            is UPIOption -> form["vpa"] = option.vpa
            is SavedCardOption -> {
                // A saved card pays by its token, with only the CVV beside it.
                form["store_card_token"] = option.cardToken
                form["ccvv"] = option.cvv
            }
            is CardOption -> {
                form["ccnum"] = option.cardNumber
                form["ccexpmon"] = option.expiryMonth
                form["ccexpyr"] = option.expiryYear
                form["ccvv"] = option.cvv
                form["ccname"] = option.nameOnCard
                // store_card is sent only when saving is asked for; otherwise the field is absent.
                if (option.shouldSaveCard) form["store_card"] = "1"
            }
        }
        return form
    }

    /** A postservice command: signed, posted with key, command and hash; status 1 is success. */
    private fun postService(
        params: PayUPaymentParams,
        command: String,
        fields: Map<String, String?>,
        onError: (Int, String) -> Unit,
        onResult: (JSONObject) -> Unit
    ) = signed(params, command, onError) { hash ->
        val url = gatewayUrl(
            "https://info.payu.in/merchant/postservice.php?form=2",
            "https://apitest.payu.in/merchant/postservice.php?form=2"
        )
        // key, command and hash are added last, so they win over same-named entries in fields.
        // Status 1 passes the JSON on, and any other status reports the gateway's msg as
        // GATEWAY_ERROR.
        post(url, fields + mapOf("key" to params.key, "command" to command, "hash" to hash), onError) { json ->
            if (json.optInt("status") == 1) onResult(json) else onError(GATEWAY_ERROR, json.optString("msg"))
        }
    }

    /** Has the merchant sign the hash string of [hashName] and hands the hash to [send]. */
    private fun signed(
        params: PayUPaymentParams,
        hashName: String,
        onError: (Int, String) -> Unit,
        send: (String) -> Unit
    ) {
        // An empty map means the builder lacked parameters for this hash; the error is posted
        // rather than thrown.
        val hashParams = HashParamsBuilder(params).generateHashParams(hashName)
        if (hashParams.isEmpty()) {
            mainHandler.post { onError(HASH_ERROR, "Missing parameters for $hashName") }
            return
        }
        // send runs on whichever thread the merchant answers on, while errors are posted to the
        // main thread.
        listener.generateHash(hashParams, object : HashGenerationListener {
            override fun onHashGenerated(map: HashMap<String, String>) {
                // Only the entry under this hash name is used and other keys are ignored. A
                // missing or empty hash is an error.
                val hash = map[hashName]
                if (hash.isNullOrEmpty()) mainHandler.post { onError(HASH_ERROR, "Hash cannot be null") }
                else send(hash)
            }
        })
    }

    private fun post(url: String, form: Map<String, String?>, onError: (Int, String) -> Unit, onResult: (JSONObject) -> Unit) {
        // Null values are skipped, so optional fields are simply absent from the body.
        val body = FormBody.Builder().apply { form.forEach { (name, value) -> if (value != null) add(name, value) } }.build()
        // enqueue runs the call on OkHttp's dispatcher threads, and both outcomes are posted back
        // to the main thread.
        client.newCall(Request.Builder().url(url).post(body).build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // An IOException without a message is reported as "Network error".
                mainHandler.post { onError(GATEWAY_ERROR, e.message ?: "Network error") }
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response after the body text is read, before anything is posted.
                val text = response.use { it.body?.string() }
                // Any body that is not a JSON object, including an empty one, is reported with its
                // raw text. The HTTP status plays no part, so a JSON error body still reaches
                // onResult.
                val json = try { JSONObject(text ?: "") } catch (e: Exception) { null }
                mainHandler.post {
                    if (json != null) onResult(json) else onError(GATEWAY_ERROR, "Invalid response: $text")
                }
            }
        })
    }

    /** The production URL, or the test URL, pointed at payu.gateway.url when that is set. */
    private fun gatewayUrl(productionUrl: String, testUrl: String): String =
        if (payUPaymentParams.isProduction) productionUrl else ApiRequest.gatewayUrl(testUrl)!!

    /**
     * These codes go to onError: HASH_ERROR for signing problems, and GATEWAY_ERROR for network,
     * parse and gateway-status failures.
     */
    companion object {
        const val HASH_ERROR = 105
        const val GATEWAY_ERROR = 1

        /**
         * Gateway command names, each also used as the hash name the merchant signs.
         */
        private const val PAYMENT_DETAILS = "payment_related_details_for_mobile_sdk"
        private const val CHECK_OFFER = "check_offer_details"
        private const val EMI_AMOUNTS = "getEmiAmountAccordingToInterest"
        private const val PAYMENT = "payment_source"
        private const val SI_PAYMENT = "si_payment_source"
        private const val CHECK_BIN = "check_isDomestic"
        private const val BANK_STATUS = "vas_for_mobile_sdk"
        private const val EMI_BINS = "eligibleBinsForEMI"
        private const val ELIGIBILITY = "get_eligible_payment_options"
        private const val VALIDATE_VPA = "validateVPA"

        /**
         * One client is shared by every engine, so its connection pool is reused across checkouts.
         */
        private val client = OkHttpClient()

        /** By EMI kind: a debit card and the registered mobile, a Bajaj Finserv card, a finance company's card and mobile, cardless. */
        private val EMI_STATES = mapOf(
            "DC" to PaymentState.CardMobileTenureEligibility, "BAJFIN" to PaymentState.CardnumTenureEligibility,
            "NBFC" to PaymentState.CardnumMobileTenureEligibility, "CARDLESS" to PaymentState.MobilePanTenureEligibility
        )
    }
}
