package com.payu.stubs.gateway

import com.payu.stubs.gateway.GatewayServer.Request
import com.payu.stubs.gateway.GatewayServer.Response
import org.json.JSONObject
import java.util.UUID
import kotlin.random.Random

/**
 * Gateway stand-in: the 3DS2 client's calls. BIN info (postservice.php command getBinInfo), the
 * 3DS2 payment (_payment with txn_s2s_flow=4), AuthorizeTransaction.php and decoupled/AuthData,
 * the issuer's ACS (acs: checks a challenge's one-time code) and the 3DS1 fallback page (a card
 * payment posted to _payment without txn_s2s_flow). Each checks its hash; payments are kept by
 * txnid for the later calls.
 */
internal class ThreeDS2Routes(private val gateway: GatewayServer) {

    /** A card range: its issuer, the 3DS version it supports and whether it asks for a challenge. */
    class Bin(
        val issuingBank: String, val cardType: String, val category: String,
        val messageVersion: String, val challenge: Boolean
    )

    private class Payment(val amount: String?, val postToBank: JSONObject, val otp: String)

    private val payments = HashMap<String, Payment>()

    init {
        gateway.commands["getBinInfo"] = ::binInfo
        val otherPayment = gateway.routes["/_payment"]
        gateway.routes["/_payment"] = { request ->
            if (request.params["txn_s2s_flow"] == "4") payment(request)
            else if (request.params.containsKey("ccnum")) fallbackPage(request)
            else otherPayment?.invoke(request) ?: Response("""{"status":0,"msg":"Not found"}""", 404)
        }
        gateway.routes["/AuthorizeTransaction.php"] = ::authorize
        gateway.routes["/decoupled/AuthData"] = ::authData
        gateway.routes["/acs"] = ::acs
    }

    private fun signed(request: Request, hashString: String) = request.params["hash"] == gateway.hash(hashString)

    private fun binInfo(request: Request): Response {
        val p = request.params
        val number = p["var2"].orEmpty()
        val bin = BINS[number.take(6)]
        val answer = when {
            !signed(request, "${p["key"]}|getBinInfo|${p["var1"]}|") -> JSONObject().put("status", 0).put("msg", "Invalid Hash")
            bin == null -> JSONObject().put("status", 0).put("msg", "Invalid BIN")
            else -> JSONObject().put("status", 1).put("data", JSONObject().put("bins_data", JSONObject()
                .put("card_type", bin.cardType).put("is_domestic", "1").put("is_atmpin_card", "0")
                .put("issuing_bank", bin.issuingBank).put("bin", number.take(6)).put("category", bin.category)
                .put("is_otp_on_the_fly", 0).put("is_si_supported", 1).put("messageVersion", bin.messageVersion)))
        }
        return Response(answer.toString())
    }

    /**
     * The payment hash is key|txnid|amount|productinfo|firstname|email|udf1..udf5||||||. The card's
     * range decides the 3DS status: "C" when its issuer challenges, else "Y". A challenge carries
     * the one-time code in its text, as the issuer's SMS would.
     */
    private fun payment(request: Request): Response {
        val p = request.params
        if (!signed(request, paymentHashString(p))) {
            return Response("""{"status":"failure","error":"EX087","message":"Invalid Hash"}""")
        }
        val bin = BINS[p["ccnum"].orEmpty().take(6)]
        val sdkTransId = p["sdk_info"]?.let { JSONObject(it).optString("sdkTransID") }
        val refusal = when {
            bin == null -> "Card is not supported"
            !bin.messageVersion.startsWith("2.") -> "Card is not enrolled for 3DS2"
            sdkTransId.isNullOrEmpty() -> "3DS SDK data is missing"
            else -> null
        }
        if (refusal != null) {
            return Response(JSONObject().put("metaData", JSONObject().put("statusCode", "E1001").put("message", refusal)).toString())
        }
        val status = if (bin!!.challenge) "C" else "Y"
        val otp = "%06d".format(Random.nextInt(1_000_000))
        val postToBank = JSONObject().put("referenceId", id()).put("threeDSServerTransID", id())
            .put("threeDSTransID", id()).put("acsTransID", id()).put("acsReferenceNumber", "STANDIN-ACS-01")
            .put("threeDSVersion", bin.messageVersion).put("threeDSTransStatus", status).put("threeDSTransStatusReason", "")
            .put("eci", if (status == "Y") "05" else "").put("cavv", if (status == "Y") id() else "")
            .put("acsSignedContent", if (status == "C") JSONObject().put("sdkTransID", sdkTransId).put("acsURL", "${gateway.url}/acs")
                .put("challengeInfoText", "${bin.issuingBank} SMS: $otp is your one-time password.").toString() else "")
        payments[p["txnid"].orEmpty()] = Payment(p["amount"], postToBank, otp)
        return Response(JSONObject().put("metaData", JSONObject().put("statusCode", "E000").put("message", "3DS2 enrolled"))
            .put("result", JSONObject().put("postToBank", postToBank)).toString())
    }

    private fun paymentHashString(p: Map<String, String>) =
        listOf("key", "txnid", "amount", "productinfo", "firstname", "email", "udf1", "udf2", "udf3", "udf4", "udf5")
            .joinToString("|") { p[it].orEmpty() } + "||||||"

    /**
     * The 3DS1 page a card payment posted without txn_s2s_flow gets: the bank's plain page, whose
     * buttons hand the payment's result to the app's "PayU" JavaScript interface. A wrong hash
     * reports the gateway's failure as the page loads.
     */
    private fun fallbackPage(request: Request): Response {
        val p = request.params
        val result = JSONObject().put("txnid", p["txnid"]).put("amount", p["amount"])
        val body = if (!signed(request, paymentHashString(p))) {
            "<p>Invalid Hash</p><script>PayU.onPayuFailure(JSON.stringify(${result.put("status", "failure").put("error", "Invalid Hash")}));</script>"
        } else {
            val success = JSONObject(result.toString()).put("status", "success").put("mihpayid", id()).put("mode", "CC")
            val failure = JSONObject(result.toString()).put("status", "failure").put("error", "Authentication failed")
            """<p>Pay ${p["amount"]} with the card ending ${p["ccnum"].orEmpty().takeLast(4)}</p>
<script>
var success = $success;
var failure = $failure;
</script>
<button onclick="PayU.onSuccess(JSON.stringify(success))">Success</button>
<button onclick="PayU.onFailure(JSON.stringify(failure))">Failure</button>
<button onclick="PayU.onCancel()">Cancel</button>"""
        }
        return Response("<html><body>$body</body></html>", contentType = "text/html")
    }

    /** Hash key|authorize_payment_hash|txnid|; the payment must exist with the same amount. */
    private fun authorize(request: Request): Response {
        val p = request.params
        val payment = payments[p["txnid"]]
        val (code, message) = when {
            !signed(request, "${p["key"]}|authorize_payment_hash|${p["txnid"]}|") -> "E1002" to "Invalid Hash"
            payment == null -> "E1003" to "Transaction not found"
            payment.amount != p["amount"] -> "E1004" to "Amount does not match the payment"
            else -> "E000" to "Transaction authorized"
        }
        return Response(JSONObject().put("metaData", JSONObject().put("statusCode", code).put("message", message))
            .put("result", JSONObject().put("txnid", p["txnid"]).put("amount", p["amount"])).toString())
    }

    /** Hash key|authenticate_payment_hash|referenceId|; answers the payment's 3DS data. */
    private fun authData(request: Request): Response {
        val p = request.params
        val payment = payments.values.find { it.postToBank.optString("referenceId") == p["referenceId"] }
        val answer = when {
            !signed(request, "${p["key"]}|authenticate_payment_hash|${p["referenceId"]}|") ->
                JSONObject().put("status", "FAILURE").put("errorMessage", "Invalid Hash")
            payment == null -> JSONObject().put("status", "FAILURE").put("errorMessage", "Invalid reference id")
            else -> JSONObject(payment.postToBank.toString()).put("status", "SUCCESS")
        }
        return Response(answer.toString())
    }

    /** A challenge's CReq (JSON): the code typed makes the payment "Y" with a CAVV, or "N". */
    private fun acs(request: Request): Response {
        // Reads the CReq as plain JSON, where under EMV 3DS the SDK sends it to the ACS encrypted
        // as a JWE.
        val creq = JSONObject(request.body)
        val payment = payments.values.find { it.postToBank.optString("acsTransID") == creq.optString("acsTransID") }
            ?: return Response("""{"errorCode":"301","errorDescription":"Transaction ID not recognised"}""")
        val passed = creq.optString("challengeDataEntry") == payment.otp
        payment.postToBank.put("threeDSTransStatus", if (passed) "Y" else "N")
            .put("eci", if (passed) "05" else "").put("cavv", if (passed) id() else "")
        return Response(JSONObject().put("messageType", "CRes").put("transStatus", if (passed) "Y" else "N").toString())
    }

    private fun id() = UUID.randomUUID().toString().replace("-", "")

    companion object {
        // Only these three six-digit prefixes are known, so any other card gets "Invalid BIN" or
        // is refused, unlike a real BIN lookup.
        val BINS = mapOf(
            "512345" to Bin("HDFC Bank", "MAST", "creditcard", "2.2.0", challenge = false),
            "401200" to Bin("ICICI Bank", "VISA", "debitcard", "2.1.0", challenge = true),
            "438628" to Bin("Axis Bank", "VISA", "creditcard", "1.0.2", challenge = false)
        )
    }
}
