// Stand-in for JetpackMvvm (me.hgj.jetpackmvvm): builds Retrofit services on an OkHttp client that
// the subclass configures.
package me.hgj.jetpackmvvm.network

import okhttp3.OkHttpClient
import retrofit2.Retrofit

abstract class BaseNetworkApi {

    /** Adds the subclass's interceptors, cache, cookies and timeouts; returns the builder. */
    abstract fun setHttpClientBuilder(builder: OkHttpClient.Builder): OkHttpClient.Builder

    /** Adds the subclass's converter factories; returns the builder. */
    abstract fun setRetrofitBuilder(builder: Retrofit.Builder): Retrofit.Builder

    /** One client per API object, so every service of it shares connections, cache and cookies. */
    val okHttpClient: OkHttpClient by lazy { setHttpClientBuilder(OkHttpClient.Builder()).build() }

    fun <T> getApi(serviceClass: Class<T>, baseUrl: String): T {
        val builder = Retrofit.Builder().baseUrl(baseUrl).client(okHttpClient)
        return setRetrofitBuilder(builder).build().create(serviceClass)
    }
}
