package com.payu.stubs.gateway

import org.json.JSONArray
import org.json.JSONObject
import java.time.YearMonth

/**
 * Stand-in for the gateway's checkout commands, registered on a [GatewayServer] by creating this
 * class: the payment details of a merchant (banks with top banks, wallets, UPI, card schemes, EMI
 * banks and rates, offers, and the saved cards and VPAs of a user credential), offer checks, EMI
 * amounts, card BINs (details, issuers down, EMI banks) and payments to /_payment; wallet and EMI
 * eligibility by phone (and PAN) and UPI id checks. Every command checks its hash (SHA-512 of "key|command|var1|" with the
 * salt; for payments the payment hash string). Logos are small SVGs served here.
 */
class CheckoutRoutes(private val server: GatewayServer) {

    class Entry(val code: String, val title: String, val topBank: Boolean = false, val down: Boolean = false)
    class Tenure(val code: String, val months: Int, val rate: Double)
    /** [kind]: what the bank asks before its tenures (see the EMI block below). */
    class EmiBank(val code: String, val title: String, val type: String, val tenures: List<Tenure>, val kind: String = type)
    class Offer(
        val key: String, val title: String, val type: String, val discount: Double?, val categories: Set<String>,
        val minAmount: Double, val instruments: Set<String> = emptySet(), val noCostEmi: Boolean = false
    )
    /** A saved card ("cc"/"dc", [details] its token) or VPA ("upi", [details] the VPA). */
    class Saved(val title: String, val paymentType: String, val scheme: String, val details: String, val up: Boolean = true)

    val netBanking = listOf(
        Entry("HDFB", "HDFC Bank", topBank = true), Entry("ICIB", "ICICI Bank", topBank = true),
        Entry("SBIB", "State Bank of India", topBank = true), Entry("AXIB", "Axis Bank"), Entry("YESB", "Yes Bank", down = true)
    )
    val wallets = listOf(Entry("PAYTM", "Paytm"), Entry("AMZPAY", "Amazon Pay"), Entry("PHONEPE", "PhonePe"), Entry("SHOPWLT", "Shop Wallet"))
    val upi = listOf(Entry("UPI", "UPI"), Entry("TEZOMNI", "Google Pay"))
    val cardSchemes = listOf(Entry("VISA", "Visa"), Entry("MAST", "Mastercard"), Entry("RUPAY", "RuPay"), Entry("AMEX", "American Express"))
    val sodexo = listOf(Entry("SODEXO", "Sodexo"))
    val emiBanks = listOf(
        EmiBank("HDFC", "HDFC Bank", "CC", listOf(Tenure("EMIHDFC3", 3, 13.0), Tenure("EMIHDFC6", 6, 14.0))),
        EmiBank("ICICI", "ICICI Bank", "CC", listOf(Tenure("EMIICICI3", 3, 14.0))),
        EmiBank("HDFCD", "HDFC Bank Debit", "DC", listOf(Tenure("EMIHDFCD3", 3, 16.0))),
        EmiBank("BAJFIN", "Bajaj Finserv", "CARDLESS", listOf(Tenure("EMIBAJ3", 3, 0.0)), kind = "BAJFIN"),
        EmiBank("HDBFS", "HDB Financial", "CARDLESS", listOf(Tenure("EMIHDB6", 6, 18.0)), kind = "NBFC"),
        EmiBank("ZESTMON", "ZestMoney", "CARDLESS", listOf(Tenure("EMIZEST3", 3, 15.0)))
    )
    val offers = listOf(
        Offer("HDFCNB50", "50 off on HDFC net banking", "INSTANT", 50.0, setOf("netbanking"), 0.0, setOf("HDFB")),
        Offer("CARD100", "100 off on cards", "INSTANT", 100.0, setOf("creditcard", "debitcard"), 500.0),
        Offer("PAYTM50", "50 cashback on Paytm", "CASHBACK", 50.0, setOf("wallet"), 0.0, setOf("PAYTM")),
        Offer("NOCOSTEMI", "No cost EMI", "INSTANT", null, setOf("emi"), 1000.0, noCostEmi = true)
    )
    /** Saved options by user credential. */
    val savedOptions = hashMapOf(
        "${GatewayServer.KEY}:shopper@example.com" to listOf(
            Saved("HDFCBANK - 4613", "cc", "VISA", "token-4613"), Saved("GooglePay-ok", "upi", "UPI", "shopper@okhdfc")
        )
    )
    /** Every payment posted, with its "status". */
    val payments = ArrayList<Map<String, String>>()

    init {
        server.commands["payment_related_details_for_mobile_sdk"] = signed("payment_related_details_for_mobile_sdk", ::paymentDetails)
        server.commands["check_offer_details"] = signed("check_offer_details", ::checkOffer)
        server.commands["getEmiAmountAccordingToInterest"] = signed("getEmiAmountAccordingToInterest", ::emiAmounts)
        // The 3DS2 client's posts (its payment with txn_s2s_flow, and its fallback form, which has no
        // udf fields as the engine's payments do) stay with the route registered before, if any.
        val other = server.routes["/_payment"]
        server.routes["/_payment"] = { r ->
            if (other != null && (r.params.containsKey("txn_s2s_flow") || !r.params.containsKey("udf1"))) other(r) else pay(r)
        }
        (netBanking + wallets + upi + cardSchemes + sodexo).map { it.code }.plus(emiBanks.map { it.code }).forEach { code ->
            server.routes["/logos/$code.svg"] = { logo(code) }
        }
    }

    private fun signed(command: String, handle: (Map<String, String>) -> JSONObject): (GatewayServer.Request) -> GatewayServer.Response = { r ->
        val p = r.params
        val ok = p["key"] == GatewayServer.KEY && p["hash"] == server.hash("${p["key"]}|$command|${p["var1"]}|")
        val json = if (ok) handle(p).put("status", 1) else JSONObject().put("status", 0).put("msg", "Invalid Hash")
        GatewayServer.Response(json.toString())
    }

    private fun paymentDetails(p: Map<String, String>) = JSONObject()
        .put("netbanking", entries(netBanking))
        .put("wallet", JSONArray(wallets.map(::walletEntry)))
        .put("upi", entries(upi))
        .put("cardSchemes", entries(cardSchemes))
        .put("sodexo", entries(sodexo))
        .put("emi", JSONArray(emiBanks.groupBy { it.type }.map { (type, banks) ->
            JSONObject().put("type", type).put("title", mapOf("CC" to "Credit Card EMI", "DC" to "Debit Card EMI")[type] ?: "Cardless EMI")
                .put("banks", JSONArray(banks.map { bank ->
                    entry(Entry(bank.code, bank.title)).put("kind", bank.kind).put("tenures", JSONArray(bank.tenures.map {
                        JSONObject().put("code", it.code).put("months", it.months).put("rate", it.rate)
                    }))
                }))
        }))
        .put("offers", JSONArray(offers.map {
            JSONObject().put("offerKey", it.key).put("title", it.title).put("description", it.title).put("offerType", it.type)
                .put("isNoCostEmi", it.noCostEmi).putOpt("discount", it.discount)
        }))
        .put("savedOptions", JSONArray(savedOptions[p["var1"]].orEmpty().map {
            JSONObject().put("pgTitle", it.title).put("isPgUP", it.up).put("paymentType", it.paymentType)
                .put("ibiboCode", it.scheme).put("pgDetails", it.details).put("isTokenTxn", it.paymentType != "upi")
                .put("userCredential", p["var1"])
        }))

    private fun entries(list: List<Entry>) = JSONArray(list.map(::entry))

    private fun entry(e: Entry) = JSONObject().put("code", e.code).put("title", e.title)
        .put("logo", "${server.url}/logos/${e.code}.svg").put("topBank", e.topBank).put("isDown", e.down)

    /** var1 offer key, var2 amount, var3 category, var4 card number, bank code or VPA. */
    private fun checkOffer(p: Map<String, String>): JSONObject {
        val offer = offers.firstOrNull { it.key == p["var1"] }
        val valid = offer != null && applies(offer, p["var3"], p["var2"]?.toDoubleOrNull() ?: 0.0, p["var4"])
        val details = if (valid) listOf(JSONObject().put("offerKey", offer!!.key).put("offerType", offer.type).putOpt("discount", offer.discount)) else emptyList()
        return JSONObject().put("isValid", valid).put("offers", JSONArray(details))
    }

    private fun applies(offer: Offer, category: String?, amount: Double, instrument: String?) =
        category in offer.categories && amount >= offer.minAmount &&
            (offer.instruments.isEmpty() || offer.instruments.any { instrument?.startsWith(it) == true })

    /** var1 amount, var2 offer keys: a no-cost EMI offer that applies waives the interest. */
    private fun emiAmounts(p: Map<String, String>): JSONObject {
        val amount = p["var1"]?.toDoubleOrNull() ?: 0.0
        val keys = p["var2"].orEmpty().split(",")
        val noCost = offers.any { it.noCostEmi && it.key in keys && applies(it, "emi", amount, null) }
        return JSONObject().put("emi", JSONArray(emiBanks.flatMap { bank ->
            bank.tenures.map { tenure ->
                val r = if (noCost) 0.0 else tenure.rate / 1200
                val emi = if (r == 0.0) amount / tenure.months
                else amount * r * Math.pow(1 + r, tenure.months.toDouble()) / (Math.pow(1 + r, tenure.months.toDouble()) - 1)
                JSONObject().put("bankCode", bank.code).put("tenureCode", tenure.code).put("months", tenure.months)
                    .put("emiAmount", round(emi)).put("interestCharged", round(emi * tenure.months - amount))
                    .put("totalAmount", round(emi * tenure.months))
            }
        }))
    }

    private fun pay(r: GatewayServer.Request): GatewayServer.Response {
        val p = r.params
        val hashString = listOf("key", "txnid", "amount", "productinfo", "firstname", "email", "udf1", "udf2", "udf3", "udf4", "udf5")
            .joinToString("|") { p[it].orEmpty() } + "||||||"
        val expected = GatewayServer.sha512(hashString + siPart(p) + server.salt + (p["splitRequest"]?.let { "|$it" } ?: ""))
        val amount = p["amount"]?.toDoubleOrNull()
        val bankCode = p["bankcode"]
        val error = when {
            p["key"] != GatewayServer.KEY || p["hash"] != expected -> "Invalid Hash"
            amount == null || amount <= 0 -> "Invalid amount"
            else -> when (p["pg"]) {
                "NB" -> netBanking.firstOrNull { it.code == bankCode }.let { if (it == null) "Unknown bank" else if (it.down) "Bank is down" else null } ?: mandateError(p)
                "CASH", "CLW" -> if (bankCode == "SODEXO") cardError(p) else if (wallets.any { it.code == bankCode }) walletError(p) else "Unknown wallet"
                "UPI" -> if (p["vpa"]?.matches(Regex("[\\w.-]+@[\\w.-]+")) == true) null else "Invalid VPA"
                "EMI" -> emiError(p)
                "CC", "DC" -> cardError(p)
                else -> "Unknown payment mode"
            }
        }
        val category = mapOf("CC" to "creditcard", "DC" to "debitcard", "NB" to "netbanking", "CASH" to "wallet", "UPI" to "upi", "EMI" to "emi")[p["pg"]]
        val offer = offers.firstOrNull { it.key == p["offer_key"] && applies(it, category, amount ?: 0.0, p["ccnum"] ?: bankCode) }
        val discount = if (offer?.type == "INSTANT") offer.discount ?: 0.0 else 0.0
        val json = JSONObject().put("txnid", p["txnid"]).put("status", if (error == null) "success" else "failure")
        if (error != null) json.put("error_Message", error)
        else json.put("mihpayid", "${payments.size + 1}").put("mode", p["pg"]).put("bankcode", bankCode).put("amount", amount)
            .put("discount", discount).put("net_amount_debit", amount!! - discount)
        synchronized(payments) { payments.add(p + ("status" to json.getString("status"))) }
        return GatewayServer.Response(json.toString())
    }

    /** A saved card's token must be the user's; a new card needs a valid number, expiry and CVV. */
    private fun cardError(p: Map<String, String>): String? {
        p["store_card_token"]?.let { token ->
            return if (savedOptions[p["user_credentials"]]?.any { it.details == token } == true) null else "Unknown card token"
        }
        val number = p["ccnum"].orEmpty()
        val luhn = number.reversed().mapIndexed { i, c -> (c - '0').let { if (i % 2 == 1) (it * 2).let { d -> d / 10 + d % 10 } else it } }.sum()
        val month = p["ccexpmon"]?.toIntOrNull() ?: 0
        val year = (p["ccexpyr"]?.toIntOrNull() ?: 0).let { if (it < 100) it + 2000 else it }
        return when {
            !number.matches(Regex("\\d{12,19}")) || luhn % 10 != 0 -> "Invalid card number"
            month !in 1..12 || YearMonth.of(year, month) < YearMonth.now() -> "Card expired"
            p["ccvv"]?.matches(Regex("\\d{3,4}")) != true -> "Invalid CVV"
            else -> null
        }
    }

    // Bank accounts: IFSC lookups and e-NACH mandates (standing-instruction payments with "si" 1).
    class Branch(val ifsc: String, val bank: String, val branch: String, val bankCode: String)
    val branches = listOf(
        Branch("HDFC0000001", "HDFC Bank", "Fort, Mumbai", "HDFB"), Branch("ICIC0000002", "ICICI Bank", "Bandra, Mumbai", "ICIB"),
        Branch("SBIN0000003", "State Bank of India", "Parliament Street, New Delhi", "SBIB")
    )

    init {
        server.routes["/ifsc"] = { r ->
            val branch = branches.firstOrNull { it.ifsc == r.params["ifsc"] }
            GatewayServer.Response((if (branch == null) JSONObject().put("status", 0).put("msg", "Unknown IFSC")
            else JSONObject().put("status", 1).put("ifsc", branch.ifsc).put("bank", branch.bank).put("branch", branch.branch)).toString())
        }
    }

    /** A mandate's hash string goes on with its SI details, then "1|" for a free trial. */
    private fun siPart(p: Map<String, String>) = if (p["si"] != "1") "" else p["si_details"] + "|" + if (p["free_trial"] == "1") "1|" else ""

    /** A mandate's account: a branch of the paying bank, 9 to 18 digits, a holder, its type and verification. */
    private fun mandateError(p: Map<String, String>): String? = if (p["si"] != "1") null else when {
        branches.none { it.ifsc == p["ifsc_code"] && it.bankCode == p["bankcode"] } -> "IFSC is not of this bank"
        p["bank_account_number"]?.matches(Regex("\\d{9,18}")) != true -> "Invalid account number"
        p["account_holder_name"].isNullOrBlank() -> "Invalid account holder name"
        p["account_type"] !in setOf("SAVINGS", "CURRENT") || p["auth_type"] !in setOf("NET_BANKING", "DEBIT_CARD") -> "Invalid account type"
        else -> null
    }

    // Card screen: BIN details (check_isDomestic, var1 the BIN), issuing banks down (vas_for_mobile_sdk)
    // and the EMI banks' BINs (eligibleBinsForEMI). An unlisted BIN gets the scheme of its leading digits.
    /** A card range of [bank]; [emiBank] the code of the EMI bank whose plans it can pay by. */
    class CardBin(val scheme: String, val type: String?, val bank: String, val domestic: Boolean = true, val emiBank: String? = null)

    val cardBins = mapOf(
        "411111" to CardBin("VISA", "CC", "HDFC Bank", emiBank = "HDFC"), "401200" to CardBin("VISA", "DC", "ICICI Bank"),
        "524193" to CardBin("MAST", "DC", "Yes Bank"), "378282" to CardBin("AMEX", "CC", "American Express", domestic = false),
        "637513" to CardBin("SODEXO", null, "Sodexo")
    )
    val downIssuers = setOf("Yes Bank")

    init {
        server.commands["check_isDomestic"] = signed("check_isDomestic") { p ->
            val bin = cardBins[p["var1"]]
            val scheme = bin?.scheme ?: listOf("4" to "VISA", "5" to "MAST", "34" to "AMEX", "37" to "AMEX", "6" to "RUPAY")
                .firstOrNull { p["var1"].orEmpty().startsWith(it.first) }?.second
            JSONObject().putOpt("cardScheme", scheme).putOpt("cardType", if (bin == null) "CC" else bin.type)
                .putOpt("issuingBank", bin?.bank).put("isDomestic", if (bin?.domestic == false) "N" else "Y")
        }
        server.commands["vas_for_mobile_sdk"] = signed("vas_for_mobile_sdk") { JSONObject().put("downIssuingBanks", JSONArray(downIssuers)) }
        server.commands["eligibleBinsForEMI"] = signed("eligibleBinsForEMI") {
            JSONObject().put("banks", JSONArray(cardBins.entries.filter { it.value.emiBank != null }.groupBy { it.value.emiBank }
                .map { (code, bins) -> JSONObject().put("bankCode", code).put("bins", JSONArray(bins.map { it.key })) }))
        }
    }

    // Wallets and UPI: wallets paid with the shopper's phone (its account checked), a closed-loop wallet, UPI ids.
    /** Phone numbers with an account, by wallet; these wallets pay with the phone. */
    val walletAccounts = hashMapOf("PAYTM" to setOf("9876543210"), "SHOPWLT" to setOf("9876543210"))
    /** Wallets for this merchant only. */
    val closedLoopWallets = setOf("SHOPWLT")
    /** Known UPI ids and their holders. */
    val vpaHolders = hashMapOf("asha@okhdfc" to "Asha Rao", "shopper@okhdfc" to "Shopper")

    init {
        server.commands["get_eligible_payment_options"] = signed("get_eligible_payment_options", ::eligibility)
        server.commands["validateVPA"] = signed("validateVPA") { p ->
            vpaHolders[p["var1"]].let { JSONObject().put("isVPAValid", if (it == null) 0 else 1).putOpt("payerAccountName", it) }
        }
    }

    private fun walletEntry(e: Entry) = entry(e).put("pg", if (e.code in closedLoopWallets) "CLW" else "CASH").put("phoneRequired", e.code in walletAccounts)

    /** var1 JSON: bankCode, mobile, amount. An account there is eligible, with the wallet offers that apply. */
    private fun eligibility(p: Map<String, String>): JSONObject {
        val q = JSONObject(p["var1"].orEmpty())
        val code = q.optString("bankCode")
        emiBank(code)?.let { return JSONObject().put("eligible", emiEligible(q.optString("mobile"), q.optString("pan").ifEmpty { null })) }
        val eligible = q.optString("mobile") in walletAccounts[code].orEmpty()
        val amount = q.optString("amount").toDoubleOrNull() ?: 0.0
        return JSONObject().put("eligible", eligible)
            .put("offers", JSONArray(if (eligible) offers.filter { applies(it, "wallet", amount, code) }.map { it.title } else emptyList()))
    }

    /** A wallet paid with the phone needs the phone of an account there. */
    private fun walletError(p: Map<String, String>) =
        walletAccounts[p["bankcode"]]?.let { if (p["phone"] in it) null else "No wallet account for this phone" }

    // EMI by kind: "CC" a credit card; "DC" a debit card and the mobile registered with the bank; "BAJFIN" a Bajaj
    // Finserv card number; "NBFC" a finance company's card number and mobile; "CARDLESS" the mobile and PAN.
    /** Shoppers with an EMI account by mobile, with their PAN. */
    val emiShoppers = hashMapOf("9876543210" to "ABCDE1234F")

    private fun emiBank(code: String?) = emiBanks.firstOrNull { b -> b.code == code || b.tenures.any { it.code == code } }

    private fun emiEligible(mobile: String?, pan: String?) = mobile in emiShoppers && (pan == null || emiShoppers[mobile] == pan)

    private fun emiError(p: Map<String, String>): String? {
        val bank = emiBank(p["bankcode"])?.takeIf { it.code != p["bankcode"] } ?: return "Unknown EMI plan"
        return when {
            bank.kind in setOf("DC", "NBFC", "CARDLESS") && !emiEligible(p["phone"], null) -> "Not eligible for EMI"
            bank.kind == "BAJFIN" -> if (p["ccnum"]?.matches(Regex("203040\\d{10}")) == true) null else "Invalid card number"
            bank.kind == "NBFC" -> cardError(p).takeIf { it == "Invalid card number" }
            bank.kind == "CARDLESS" -> null
            else -> cardError(p)
        }
    }

    private fun round(value: Double) = Math.round(value * 100) / 100.0

    private fun logo(code: String) = GatewayServer.Response(
        "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"48\" height=\"48\" viewBox=\"0 0 48 48\">" +
            "<rect width=\"48\" height=\"48\" rx=\"8\" fill=\"#${"%06x".format(code.hashCode() and 0xffffff)}\"/></svg>",
        contentType = "image/svg+xml"
    )
}
