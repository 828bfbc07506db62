/*
 * Checks the SDK's pure rules: hash strings and form bodies, the gateway-URL property,
 * PaymentParamsValidator's error codes, SDK-info population, enum mapping and hex colours. The
 * hash test changes params step by step, so each of its assertions depends on the fields set
 * before it. Only validatorKeepsTheLastFailure builds an activity, for the ApiLayer its validator
 * wraps.
 */
package com.payu.threeDS2

import android.app.Activity
import android.app.ActivityManager
import com.payu.paymentparamhelper.HashCommand
import com.payu.paymentparamhelper.HashStringHelper
import com.payu.paymentparamhelper.PaymentParams
import com.payu.paymentparamhelper.PaymentPostParams
import com.payu.threeDS2.network.ApiLayer
import com.payu.threeDS2.network.ApiRequest
import com.payu.threeDS2.network.PaymentParamsValidator
import com.payu.threeDS2.utils.HashGenerator
import com.payu.threeDS2.utils.HexColorValidator
import com.payu.threeDS2.utils.SdkParamsPopulator
import com.payu.threeDS2.utils.ThreeDS2Mapper
import com.payu.threedsbase.data.PArqResponse
import com.payu.threedsbase.data.PayU3DS2Config
import com.payu.threedsbase.enums.DeviceSeverity
import com.payu.threedsui.uiCustomisation.enums.ButtonTextCaseType
import com.payu.threedsui.uiCustomisation.enums.FontName
import com.wibmo.threeds2.sdk.cfg.Severity
import com.wibmo.threeds2.sdk.cfg.UiCustomization
import com.wibmo.threeds2.sdk.cfg.Warning
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ThreeDS2RulesTest {

    /**
     * JUnit creates a new test instance for each method, so every test starts from these six
     * fields.
     */
    private val params = PaymentParams().apply {
        key = "k"; txnId = "t1"; amount = "10.00"; productInfo = "Book"; firstName = "Asha"; email = "a@b.in"
    }

    @Test
    fun hashStringsAndEncodedBodies() {
        assertEquals(mapOf("hashName" to "getBinInfo", "hashString" to "k|getBinInfo|1|"), HashStringHelper().getHashString("k", HashCommand.BinInfoHash))
        // Fields are joined with '|' and unset slots stay empty, which gives the trailing run of
        // bars.
        assertEquals("k|t1|10.00|Book|Asha|a@b.in|||||||||||", HashStringHelper().getHashString(params)["hashString"])

        params.cardToken = "tok 1"
        // Bodies are form-encoded, so the space in the token becomes '+'.
        assertEquals("key=k&hash=h&command=getBinInfo&var1=1&var2=tok+1&var7=2.2.0", HashGenerator.generatePostData("getBinInfo", "h", params))
        params.cardBin = "512345"
        params.siParams = Any()
        // Once cardBin is set, the bin replaces the token in var2, and a non-null siParams adds
        // var5=1.
        assertEquals("key=k&hash=h&command=getBinInfo&var1=1&var2=512345&var7=2.2.0&var5=1", HashGenerator.generatePostData("getBinInfo", "h", params))
        assertEquals(
            "key=k&txnid=t1&amount=10.00&hash=h&authentication_info=%5B%5D",
            HashGenerator.generatePostData(HashCommand.AuthorizePaymentHash.hashName, "h", params)
        )
        assertNull(HashGenerator.generatePostData(HashCommand.PaymentHash.hashName, "h", params))

        params.apply { surl = "s"; furl = "f"; hash = "h"; cardNumber = "5123456789012346"; expiryMonth = "12"; expiryYear = "2030"; cvv = "123" }
        // The payment body adds pg and bankcode from the mode passed in, and '@' is encoded as
        // %40.
        assertEquals(
            "key=k&txnid=t1&amount=10.00&productinfo=Book&firstname=Asha&email=a%40b.in&surl=s&furl=f&hash=h" +
                "&ccnum=5123456789012346&ccexpmon=12&ccexpyr=2030&ccvv=123&pg=CC&bankcode=CC",
            PaymentPostParams(params, "CC").paymentPostParams.result
        )
        params.furl = ""
        // A blank furl counts as missing: the status becomes ERROR and the message names the
        // field.
        assertEquals("ERROR" to "Mandatory param furl is missing", PaymentPostParams(params, "CC").paymentPostParams.let { it.status to it.result })
    }

    @Test
    fun onlyNonProductionUrlsGoToTheStandIn() {
        // finally clears the property, so the last line and any later test see URLs unchanged.
        System.setProperty("payu.gateway.url", "http://127.0.0.1:9")
        try {
            fun sent(url: String) = ApiRequest().apply { this.url = url }.url
            // Only scheme, host and port change; path and query are kept, and the secure host is
            // not redirected at all.
            assertEquals("http://127.0.0.1:9/merchant/postservice.php?form=2", sent("https://apitest.payu.in/merchant/postservice.php?form=2"))
            assertEquals("http://127.0.0.1:9/_payment", sent("https://test.payu.in/_payment"))
            assertEquals("https://secure.payu.in/_payment", sent("https://secure.payu.in/_payment"))
        } finally {
            System.clearProperty("payu.gateway.url")
        }
        assertEquals("https://test.payu.in/_payment", ApiRequest().apply { url = "https://test.payu.in/_payment" }.url)
    }

    @Test
    fun validatorKeepsTheLastFailure() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        shadowOf(activity.getSystemService(ActivityManager::class.java))
            .setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 4L shl 30; availMem = 1L shl 30 })
        val validator = PaymentParamsValidator(ApiLayer(activity, PayU3DS2Config()))
        // Each case starts from a valid key, txnId and 5.00 amount and changes one or two fields;
        // errorCode is null when validation passes.
        fun check(change: PaymentParams.() -> Unit) =
            validator.validate(PaymentParams().apply { key = "k"; txnId = "t"; amount = "5.00" }.apply(change)).errorCode
        // A null amount passes and "5,00" fails with 103. When the amount is bad and so is the key
        // or txnId, the expected code is the key's 102 or the txnId's 104, not the amount's 103.
        assertEquals(
            listOf(null, null, 103, 102, 104, 102),
            listOf(check {}, check { amount = null }, check { amount = "5,00" }, check { amount = "x"; key = null },
                check { amount = "x"; txnId = "" }, check { key = ""; txnId = null })
        )
    }

    @Test
    fun sdkDataJoinsThePlatformList() {
        val arq = PArqResponse().apply { sdkTransID = "s1"; crv = "P-256" }
        fun populated(platforms: String?) = PaymentParams().apply { sdkPlatformData = platforms }.also { SdkParamsPopulator().populateSdkInfo(arq, it) }

        val merged = populated("""[{"platform":"web","name":"Checkout"}]""")
        // The arq's transaction id and curve are copied into sdkInfo, and the maximum timeout is
        // set to 05.
        assertEquals(listOf("s1", "P-256", "05"), merged.sdkInfo.run { listOf(sdkTransID, sdkEphemPubKey?.crv, sdkMaxTimeout) })
        val list = JSONArray(merged.sdkPlatformData)
        // The existing entry stays first and a ThreeDS entry is appended.
        assertEquals(listOf("Checkout", "ThreeDS"), (0 until list.length()).map { list.getJSONObject(it).getString("name") })
        assertEquals(1, JSONArray(populated(null).sdkPlatformData).length())
        // Input that does not parse as a list ends up as an empty array.
        assertEquals("[]", populated("{not a list").sdkPlatformData)
    }

    @Test
    fun mapperAndColours() {
        assertEquals(
            listOf(DeviceSeverity.LOW, DeviceSeverity.MEDIUM, DeviceSeverity.HIGH),
            ThreeDS2Mapper.toDeviceWarnings(Severity.values().map { Warning("SW0${it.ordinal}", "m", it) }).map { it.warningSeverity }
        )
        assertEquals(UiCustomization.FontType.ROBOTO_REGULAR, ThreeDS2Mapper.toFontType(FontName.ROBOTO_REGULAR))
        assertEquals("LOWER_CASE", ThreeDS2Mapper.toButtonTextCase(ButtonTextCaseType.LOWER_CASE))
        // Accepted forms are '#' followed by 3 or 6 hex digits in either case; a missing '#', 4
        // digits or null are rejected.
        assertEquals(listOf(true, true, false, false, false), listOf("#1A2", "#11aa22", "1A2", "#1A2B", null).map(HexColorValidator::isValidHexColor))
    }
}
