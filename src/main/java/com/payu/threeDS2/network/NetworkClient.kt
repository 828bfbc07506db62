/*
 * Sends one form-encoded POST, or a GET with a query string, through OkHttp and reports the result
 * to an ApiResultListener with the elapsed time in milliseconds. execute validates the request,
 * builds a client with 10-second timeouts and enqueues the call. NetworkCallback reads the body on
 * the OkHttp thread, then posts to the main looper, where the status code and a JSON check decide
 * between success and error. Network outcomes therefore reach the listener on the main thread, but
 * the two validation errors reach it on the caller's thread.
 */
package com.payu.threeDS2.network

import com.payu.threeDS2.interfaces.listeners.ApiResultListener
import android.os.Handler
import android.os.Looper
import io.ktor.http.HttpMethod
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.TimeUnit

class NetworkClient {

    /**
     * Holds the most recently enqueued call, and each execute overwrites it.
     */
    private var activeCall: Call? = null

    /**
     * Returns true only for text that parses as a JSON object. Null, arrays and plain text give
     * false, because the null assertion or the parse throws.
     */
    private fun isValidJson(data: String?): Boolean {
        return try {
            JSONObject(data!!)
            true
        } catch (e: Exception) {
            false
        }
    }

    fun execute(
        httpMethod: HttpMethod,
        apiRequest: ApiRequest,
        resultListener: ApiResultListener
    ) {
        // Every time reported to the listener is measured from this start, including the
        // validation errors below, which report about 0.
        val timestamp = System.currentTimeMillis()
        // A POST needs a body; a GET may go without one.
        if (httpMethod == HttpMethod.Post &&
            (apiRequest.body.isNullOrEmpty())
        ) {
            resultListener.onError(1, "Request body missing", System.currentTimeMillis() - timestamp)
            return
        }
        if (apiRequest.url.isNullOrEmpty()) {
            resultListener.onError(1, "API endpoint path missing", System.currentTimeMillis() - timestamp)
            return
        }

        val okHttpClient = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()

        // This media type is used only for POST bodies. The accept header asks for JSON replies.
        val mediaType = "application/x-www-form-urlencoded".toMediaType()

        val request = Request.Builder().apply {
            addHeader("accept", "application/json")

            if (httpMethod == HttpMethod.Post) {
                post(apiRequest.body!!.toRequestBody(mediaType))
                url(apiRequest.url!!)
            } else {
                // Params come first, then extras, each joined as key=value&. For example, {a=1}
                // and {b=2} give "a=1&b=2&", and dropLast trims it to url?a=1&b=2. With no
                // entries, the URL ends in a bare "?".
                var queryParams = ""
                (apiRequest.params.orEmpty() + apiRequest.extras.orEmpty()).forEach { entry ->
                    queryParams += "${entry.key}=${entry.value}&"
                }
                url("${apiRequest.url}?${queryParams.dropLast(1)}")
            }

            // Caller headers are added after accept with addHeader, which appends rather than
            // replaces.
            apiRequest.headers?.forEach { entry ->
                addHeader(entry.key, entry.value)
            }
        }.build()

        val call = okHttpClient.newCall(request)
        this.activeCall = call

        call.enqueue(
            NetworkCallback(resultListener, timestamp, this)
        )
    }


    class NetworkCallback(
        private val resultListener: ApiResultListener,
        private val timestamp: Long,
        private val networkClient: NetworkClient
    ) : Callback {

        companion object {

            private fun deliverResponse(
                response: Response,
                resultListener: ApiResultListener,
                timestamp: Long,
                networkClient: NetworkClient,
                jsonString: String?
            ) {
                // The order matters. 504 is matched before the general >=500 case so it keeps its
                // own code, while 503, for example, becomes 500. Success needs both code 200 and a
                // JSON-object body. A 200 with other text, or any 4xx, also ends as 500.
                when {
                    response.code == 504 -> {
                        resultListener.onError(504, "Gateway timeout.", System.currentTimeMillis() - timestamp)
                    }

                    response.code >= 500 -> {
                        resultListener.onError(500, "Something went wrong, please try again", System.currentTimeMillis() - timestamp)
                    }

                    networkClient.isValidJson(jsonString) && response.code == 200 -> {
                        resultListener.onSuccess(jsonString ?: "", System.currentTimeMillis() - timestamp)
                    }

                    else -> {
                        resultListener.onError(500, "Something went wrong, please try again", System.currentTimeMillis() - timestamp)
                    }
                }
            }

            private fun deliverFailure(
                resultListener: ApiResultListener,
                timestamp: Long
            ) {
                // OkHttp I/O failures use code 1, the same code as the request validation errors.
                resultListener.onError(1, "Something went wrong, please try again", System.currentTimeMillis() - timestamp)
            }
        }


        override fun onFailure(call: Call, e: IOException) {
            // Posting to the main looper keeps listener calls on the main thread.
            Handler(Looper.getMainLooper()).post {
                deliverFailure(resultListener, timestamp)
            }
        }

        override fun onResponse(call: Call, response: Response) {
            // The body is read here on the background thread, before posting, because string()
            // blocks and the body can be read only once. A read that fails is a failed call.
            val jsonString = try {
                response.body?.string()
            } catch (e: IOException) {
                return onFailure(call, e)
            }

            Handler(Looper.getMainLooper()).post {
                deliverResponse(response, resultListener, timestamp, networkClient, jsonString)
            }
        }
    }
}
