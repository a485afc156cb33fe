package com.network.naiyou.app.network

import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException
import java.util.logging.Logger

class ServerSwitchInterceptor(private val serverUrl: String, private val baseUrls: List<String>) : Interceptor {

    private val logger: Logger = Logger.getLogger(ServerSwitchInterceptor::class.java.name)

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()

        // 尝试原始服务器 URL
        // A copy of the last 5xx answer: when every server fails so, the caller gets it.
        var failed: Response? = null
        if (originalRequest.url.toString().startsWith(serverUrl)) {
            try {
                val response = chain.proceed(originalRequest)
                // A 4xx (e.g. the 401 TokenInterceptor could not mend) is the server's answer:
                // only connection failures and 5xx move on to the next server.
                if (response.isSuccessful || response.code < 500) {
                    return response
                }
                // 关闭失败的响应后才能再次请求
                failed = response.newBuilder().body(response.peekBody(Long.MAX_VALUE)).build()
                response.close()
            } catch (e: IOException) {
                logger.warning("Request to $serverUrl failed with exception: ${e.message}")
            }
        }

        // 尝试备用服务器 URL
        var msg = ""
        for (baseUrl in baseUrls) {
            val modifiedUrl = originalRequest.url.toString().replace(serverUrl, baseUrl)
            val modifiedRequest = originalRequest.newBuilder()
                .url(modifiedUrl)
                .build()
            try {
                val response = chain.proceed(modifiedRequest)
                if (response.isSuccessful || response.code < 500) {
                    return response
                }
                failed = response.newBuilder().body(response.peekBody(Long.MAX_VALUE)).build()
                response.close()
            } catch (e: IOException) {
                logger.warning("Request to $baseUrl failed with exception: ${e.message}")
                msg = e.message.toString()
            }
        }

        return failed ?: throw IOException(msg)
    }
}
