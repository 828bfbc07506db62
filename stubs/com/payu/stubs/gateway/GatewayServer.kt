package com.payu.stubs.gateway

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest

/**
 * Stand-in for the payment gateway, whose hosts can't be reached here: a small HTTP server on
 * 127.0.0.1 that the tests and the example start. It keeps the merchant's salt, checks every hash
 * (SHA-512 of the hash string with the salt) and answers each command from its own small data.
 * The library reaches it when the system property [HOST_PROPERTY] holds [url]: its non-production
 * URLs then go to this server.
 */
class GatewayServer(val salt: String = SALT) {

    /** What a route gets: the path, the query and form fields, and the raw body. */
    class Request(val path: String, val params: Map<String, String>, val body: String)

    class Response(val body: String, val status: Int = 200, val contentType: String = "application/json")

    /** Routes by path. postservice.php goes on to [commands] by its `command` field. */
    val routes = HashMap<String, (Request) -> Response>()
    val commands = HashMap<String, (Request) -> Response>()

    /** Every request served, oldest first. */
    val requests = ArrayList<Request>()

    /**
     * Plain HTTP on the loopback address and a free port, where the real gateway's hosts answer
     * over HTTPS.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    /** The checkout commands, with the payments they recorded. */
    val checkout: CheckoutRoutes

    init {
        routes["/merchant/postservice.php"] = { request ->
            commands[request.params["command"]]?.invoke(request)
                ?: Response("""{"status":0,"msg":"Invalid command"}""")
        }
        ThreeDS2Routes(this)
        checkout = CheckoutRoutes(this)
        server.createContext("/") { exchange -> serve(exchange) }
    }

    fun start(): GatewayServer {
        server.start()
        System.setProperty(HOST_PROPERTY, url)
        return this
    }

    fun stop() {
        System.clearProperty(HOST_PROPERTY)
        server.stop(0)
    }

    /** SHA-512, in lower-case hex, of [hashString] with the salt appended. */
    fun hash(hashString: String): String = sha512(hashString + salt)

    private fun serve(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val params = LinkedHashMap<String, String>()
        listOfNotNull(exchange.requestURI.rawQuery, body.takeIf {
            exchange.requestHeaders.getFirst("Content-Type")?.contains("urlencoded") == true
        }).forEach { params.putAll(parseForm(it)) }
        val request = Request(exchange.requestURI.path, params, body)
        synchronized(requests) { requests.add(request) }
        val response = try {
            routes[request.path]?.invoke(request) ?: Response("""{"status":0,"msg":"Not found"}""", 404)
        } catch (e: Exception) {
            Response("""{"status":0,"msg":"${e.message}"}""", 500)
        }
        val bytes = response.body.toByteArray()
        exchange.responseHeaders.add("Content-Type", response.contentType)
        exchange.sendResponseHeaders(response.status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        /** The system property the library reads to send its non-production calls here. */
        const val HOST_PROPERTY = "payu.gateway.url"

        /** The test merchant's key and salt; the library never holds the salt. */
        const val KEY = "merchant-key"
        const val SALT = "stand-in-salt"

        fun sha512(text: String): String =
            MessageDigest.getInstance("SHA-512").digest(text.toByteArray())
                .joinToString("") { "%02x".format(it) }

        fun parseForm(form: String): Map<String, String> = form.split("&").filter { it.isNotEmpty() }
            .associate {
                val (name, value) = (it.split("=", limit = 2) + "").take(2)
                URLDecoder.decode(name, "UTF-8") to URLDecoder.decode(value, "UTF-8")
            }
    }
}
