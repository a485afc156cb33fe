/*
 * Configures the single OkHttp client and Retrofit builder behind apiService. Host lookups go
 * through a DnsManager that falls back to system DNS, and cookies persist in SharedPreferences.
 * Responses may be cached on disk, and requests pass through a fixed chain of application
 * interceptors. Those interceptors run in the order added, so MyHeadInterceptor's headers are
 * already on the request that ServerSwitchInterceptor copies for each server. Every attempt then
 * passes through CacheInterceptor, LogInterceptor and TokenInterceptor.
 */
package com.network.naiyou.app.network

import android.util.Log
import com.franmontiel.persistentcookiejar.PersistentCookieJar
import com.franmontiel.persistentcookiejar.cache.SetCookieCache
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor
import com.google.gson.GsonBuilder
import com.qiniu.android.dns.DnsManager
import com.qiniu.android.dns.IResolver
import com.qiniu.android.dns.NetworkInfo
import com.qiniu.android.dns.local.AndroidDnsServer
import com.qiniu.android.dns.local.Resolver
import me.hgj.jetpackmvvm.base.appContext
import me.hgj.jetpackmvvm.network.BaseNetworkApi
import me.hgj.jetpackmvvm.network.interceptor.CacheInterceptor
import me.hgj.jetpackmvvm.network.interceptor.logging.LogInterceptor
import okhttp3.Cache
import okhttp3.Dns
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import java.io.File
import java.net.InetAddress
import java.util.concurrent.TimeUnit

class NetworkApi() : BaseNetworkApi() {
    companion object {
        /**
         * The SYNCHRONIZED lazy ensures one instance even when it is first touched from several
         * threads at once.
         */
        val INSTANCE: NetworkApi by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            NetworkApi()
        }
    }

    /**
     * Two fixed resolver addresses followed by the device's default resolver, all handed to
     * DnsManager.
     */
    private val resolvers: Array<IResolver> = arrayOf(
        Resolver(InetAddress.getByName("114.114.114.114")),
        Resolver(InetAddress.getByName("8.8.8.8")),
        AndroidDnsServer.defaultResolver()
    )
    private val dnsManager = DnsManager(NetworkInfo.normal, resolvers)
    val cookieJar: PersistentCookieJar by lazy {
        PersistentCookieJar(
            SetCookieCache(), SharedPrefsCookiePersistor(
                appContext
            )
        )
    }

    override fun setHttpClientBuilder(builder: OkHttpClient.Builder): OkHttpClient.Builder {

        builder.dns(object : Dns {
            override fun lookup(hostname: String): List<InetAddress> {
                return try {

                    val ips = dnsManager.query(hostname)
                    if (ips != null && ips.isNotEmpty()) {
                        ips.map {
                            Log.e("dns", "解析域名的的IP地址" + it)
                            // Each entry is a literal IP string, so getByName parses it without a
                            // further lookup.
                            InetAddress.getByName(it)
                        }.toMutableList()
                    } else {
                        // 回退到系统默认DNS
                        Dns.SYSTEM.lookup(hostname)
                    }
                } catch (e: Exception) {
                    Log.e("dns", "DNS解析失败: ${e.message}")
                    try {
                        Dns.SYSTEM.lookup(hostname) // 再次尝试系统DNS
                    } catch (e: Exception) {
                        // An empty list makes OkHttp fail the route with UnknownHostException.
                        // That is an IOException, which ServerSwitchInterceptor catches before
                        // trying the next server.
                        emptyList() // 彻底失败，返回空
                    }
                }
            }
        })
        ////不设置cookies 没有办法记录用户数据
        builder.cache(Cache(File(appContext.cacheDir, "cxk_cache"), 10L * 1024 * 1024))
        builder.cookieJar(cookieJar)
        ////添加包头
        builder.addInterceptor(MyHeadInterceptor())
        ///服务切换
        builder.addInterceptor(ServerSwitchInterceptor(ApiService.SERVER_URL, ApiService.base_url))
        //添加缓存
        builder.addInterceptor(CacheInterceptor())
        //添加log日志
        builder.addInterceptor(LogInterceptor())
        ///添加token
        builder.addInterceptor(TokenInterceptor())

        // Each timeout is separate. A connect, read or write step that takes over 15 seconds fails
        // with an IOException, which ServerSwitchInterceptor treats as a server failure.
        builder.connectTimeout(15, TimeUnit.SECONDS)
        builder.readTimeout(15, TimeUnit.SECONDS)
        builder.writeTimeout(15, TimeUnit.SECONDS)
        return builder
    }

    override fun setRetrofitBuilder(builder: Retrofit.Builder): Retrofit.Builder {
        // The date format applies to Date fields in response models; serializeNulls only affects
        // JSON that Gson writes.
        val gson =
            GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                .serializeNulls()
                .create()
        builder.addConverterFactory(LenientGsonConverterFactory(gson))

        return builder
    }
}
