/*
 * Sends one request to every base URL at once and returns the first call that completes without
 * throwing, then cancels the rest. Business and update calls use separate lazily built service
 * lists that share one OkHttpClient. Only business races record the winning URL through
 * ServerEndpoint.select. If every line fails, the caller gets an exception.
 */
package com.network.naiyou.app.network

import com.google.gson.GsonBuilder
import com.network.naiyou.app.util.Log
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import okhttp3.OkHttpClient
import retrofit2.Retrofit

/**
 * 全线路并行抢跑
 *
 * 1. 同时向所有线路发起请求
 * 2. 第一个成功立即获胜, 取消其他所有请求
 * 3. 需要时将胜出线路锁定到 ServerEndpoint
 */
object RaceApi {

    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .dns(SecureDns)
            .cookieJar(NetworkApi.INSTANCE.cookieJar)
            .addInterceptor(MyHeadInterceptor())
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Built on first access. Repeated URLs are dropped by distinct, so each line is raced only
     * once.
     */
    private val services: List<Pair<String, ApiService>> by lazy { buildServices(ApiService.base_url) }
    private val updateServices: List<Pair<String, ApiService>> by lazy { buildServices(ApiService.updateBaseUrl) }

    internal fun buildServices(urls: List<String>): List<Pair<String, ApiService>> =
        urls.distinct().map { url ->
            val gson = GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                .serializeNulls()
                .create()
            // Each URL gets its own Retrofit instance, and all of them share the client above.
            val svc = Retrofit.Builder().baseUrl(url).client(client)
                .addConverterFactory(LenientGsonConverterFactory(gson))
                .build()
                .create(ApiService::class.java)
            url to svc
        }

    /** 并发抢跑，汇报得到第一个胜利的请求并更新到 ServerEndpoint */
    suspend fun <T> race(call: suspend (ApiService) -> T?): T? = raceOn(services, true, call)

    /** 对所有业务线发 ping 探路 */
    suspend fun probeBusiness() {
        // The ping result is thrown away. A failed probe is only logged and never reaches the
        // caller.
        runCatching { raceOn(services, true) { it.ping() } }
            .onFailure { Log.e("RaceApi", "业务线路探路失败: ${it.message}") }
    }

    /** 更新检查专用：并发探测所有更新线路 */
    suspend fun <T> raceUpdate(call: suspend (ApiService) -> T?): T? = raceOn(updateServices, false, call)

    /** 在指定线路集合上并发抢跑，[pin]=true 时将胜出线路锁定到 ServerEndpoint */
    private suspend fun <T> raceOn(
        targets: List<Pair<String, ApiService>>,
        pin: Boolean,
        call: suspend (ApiService) -> T?
    ): T? = coroutineScope {
        // The capacity equals the number of targets, so no sender ever suspends on send.
        val channel = Channel<Result<Pair<String, T?>>>(targets.size)
        targets.forEach { (url, svc) ->
            launch {
                val result = try {
                    val value = call(svc)
                    Result.success(url to value)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    Log.e("RaceApi", "线路失败 $url : ${e.message}")
                    Result.failure(e)
                }
                channel.send(result)
            }
        }
        var lastErr: Throwable? = null
        // Takes exactly one result per target. A null value still counts as success. With three
        // lines where two fail first, the third result wins.
        repeat(targets.size) {
            val received = channel.receive()
            if (received.isSuccess) {
                val (url, value) = received.getOrThrow()
                if (pin) ServerEndpoint.select(url)
                // Without this, coroutineScope would wait for the slower requests to finish before
                // returning.
                coroutineContext.cancelChildren()
                return@coroutineScope value
            }
            lastErr = received.exceptionOrNull()
        }
        // Rethrows the last failure received. An empty target list skips the loop and throws the
        // IOException.
        throw lastErr ?: IOException("所有线路均请求失败")
    }
}
