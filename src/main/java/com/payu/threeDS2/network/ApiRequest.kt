package com.payu.threeDS2.network

/**
 * One call of NetworkClient: POST sends [body] form-encoded, GET sends [params] and [extras] in
 * the query.
 */
class ApiRequest {
    /**
     * A non-production URL (host "test." or "apitest.") goes to the scheme and host held by the
     * system property payu.gateway.url, when it is set.
     */
    var url: String? = null
        set(value) {
            // Every assignment goes through gatewayUrl, so the value read back can differ from the
            // value set.
            field = gatewayUrl(value)
        }
    var body: String? = null
    var params: HashMap<String, String>? = null
    var extras: HashMap<String, Any>? = null
    var headers: Map<String, String>? = null

    companion object {
        /**
         * Matches only the scheme and host of a "test." or "apitest." URL, and leaves the path as
         * it was. The property value is a regex replacement, so "$" or "\" in it is treated
         * specially.
         */
        private val NON_PRODUCTION_HOST = Regex("^https?://(api)?test\\.[^/]+")

        /** [url] with a non-production scheme and host replaced by payu.gateway.url, when it is set. */
        internal fun gatewayUrl(url: String?): String? =
            System.getProperty("payu.gateway.url")?.let { url?.replace(NON_PRODUCTION_HOST, it) } ?: url
    }
}
