/*
 * Adds an Authorization bearer header when a user is cached, and a device header on every request.
 */
package com.network.naiyou.app.network

import com.network.naiyou.app.util.CacheUtil
import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

class MyHeadInterceptor : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val  builder = chain.request().newBuilder()
        // Read on each request, so a login or logout takes effect on the next call without
        // rebuilding the client.
        val userinfo = CacheUtil.getUserinfo()
        if (userinfo != null) {
            builder.addHeader("Authorization", "Bearer ${userinfo.access_token}")
        }


        builder.addHeader("device", "Android")

        return chain.proceed(builder.build())
    }

}
