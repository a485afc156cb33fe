/*
 * Configures the OkHttp client and Retrofit builder used for the update server, on top of
 * BaseNetworkApi. One shared instance is created lazily under a lock, and its cookie jar keeps
 * cookies in SharedPreferences of the application context, so they outlive the process. Requests
 * pass the interceptors in the order they are added: headers, server switching, caching, then
 * logging.
 */
package com.network.naiyou.app.network

import com.franmontiel.persistentcookiejar.PersistentCookieJar
import com.franmontiel.persistentcookiejar.cache.SetCookieCache
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor
import com.google.gson.GsonBuilder
import java.io.File
import java.util.concurrent.TimeUnit
import me.hgj.jetpackmvvm.base.appContext
import me.hgj.jetpackmvvm.network.BaseNetworkApi
import me.hgj.jetpackmvvm.network.interceptor.CacheInterceptor
import me.hgj.jetpackmvvm.network.interceptor.logging.LogInterceptor
import okhttp3.Cache
import okhttp3.OkHttpClient
import retrofit2.Retrofit

class UpdateNetworkApi : BaseNetworkApi() {

    companion object {
        val INSTANCE: UpdateNetworkApi by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            UpdateNetworkApi()
        }
    }

    val cookieJar: PersistentCookieJar by lazy {
        PersistentCookieJar(SetCookieCache(), SharedPrefsCookiePersistor(appContext))
    }

    override fun setHttpClientBuilder(builder: OkHttpClient.Builder): OkHttpClient.Builder {

        builder.apply {
            // Responses are cached on disk in a cxk_cache folder under the app cache directory,
            // capped at 10 * 1024 * 1024 = 10485760 bytes.
            cache(Cache(File(appContext.cacheDir, "cxk_cache"), 10 * 1024 * 1024))
            cookieJar(cookieJar)
            addInterceptor(MyHeadInterceptor())
            addInterceptor(
                ServerSwitchInterceptor(
                    ApiService.UPDATE_SERVER_URL,
                    ApiService.updateBaseUrl
                )
            )
            addInterceptor(CacheInterceptor())
            addInterceptor(LogInterceptor())
            connectTimeout(10, TimeUnit.SECONDS)
            // Connecting may take up to 10 seconds, but each read or write may then stall for only
            // 5 seconds before the call fails.
            readTimeout(5, TimeUnit.SECONDS)
            writeTimeout(5, TimeUnit.SECONDS)
        }
        return builder
    }

    override fun setRetrofitBuilder(builder: Retrofit.Builder): Retrofit.Builder {
        val gson = GsonBuilder()
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ") // 设置日期格式
            .serializeNulls() // 序列化空值
            .create()
        // The Gson instance is passed to LenientGsonConverterFactory, so JSON bodies are converted
        // with its date pattern, which ends in a numeric time zone offset after the seconds, and
        // with null fields written out rather than dropped.
        builder.addConverterFactory(LenientGsonConverterFactory(gson)) // 使用自定义的 Gson 转换器工厂
        return builder
    }
}
