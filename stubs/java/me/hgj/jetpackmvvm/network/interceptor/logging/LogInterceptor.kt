// Stand-in for JetpackMvvm (me.hgj.jetpackmvvm): logs each request and its response to logcat.
package me.hgj.jetpackmvvm.network.interceptor.logging

import android.util.Log
import okhttp3.Interceptor
import okhttp3.Response
import okio.Buffer
import java.util.concurrent.TimeUnit

/** Bodies are logged up to [MAX_BODY] bytes; the response body is peeked, not consumed. */
class LogInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val requestBody = request.body?.let { body ->
            if (body.isDuplex() || body.isOneShot()) "(${body.contentLength()} bytes)"
            else Buffer().also { body.writeTo(it) }.let { it.readUtf8(minOf(it.size, MAX_BODY)) }
        }
        Log.d(TAG, "--> ${request.method} ${request.url}" + (requestBody?.let { "\n$it" } ?: ""))

        val start = System.nanoTime()
        val response = try {
            chain.proceed(request)
        } catch (e: Exception) {
            Log.d(TAG, "<-- HTTP FAILED ${request.url}: $e")
            throw e
        }
        val tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start)
        val responseBody = response.peekBody(MAX_BODY).string()
        Log.d(TAG, "<-- ${response.code} ${response.message} ${request.url} (${tookMs}ms)\n$responseBody")
        return response
    }

    private companion object {
        const val TAG = "LogInterceptor"
        const val MAX_BODY = 64L * 1024
    }
}
