/*
 * Creates one shared OkHttpClient on first use, with 4-second connect and read timeouts, a
 * 6-second call limit and no connection retry.
 */
package com.network.naiyou.app.util

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

/** 检测用 HTTP 客户端：短超时，连接失败不重试。 */
internal val directHttp: OkHttpClient by lazy {
    OkHttpClient.Builder()
        .connectTimeout(4000, TimeUnit.MILLISECONDS)
        .readTimeout(4000, TimeUnit.MILLISECONDS)
        .callTimeout(6000, TimeUnit.MILLISECONDS)
        .retryOnConnectionFailure(false)
        .build()
}
