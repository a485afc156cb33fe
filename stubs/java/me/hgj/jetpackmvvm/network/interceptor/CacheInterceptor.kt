// Stand-in for JetpackMvvm (me.hgj.jetpackmvvm): answers from the client's disk cache while the
// device has no network.
package me.hgj.jetpackmvvm.network.interceptor

import android.content.Context
import android.net.ConnectivityManager
import me.hgj.jetpackmvvm.base.appContext
import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Online, requests pass through unchanged and OkHttp stores what it may; offline, a request is
 * served from the cache however stale, or fails with OkHttp's 504 when nothing is stored.
 */
class CacheInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()
        if (!isNetworkAvailable()) {
            request = request.newBuilder().cacheControl(CacheControl.FORCE_CACHE).build()
        }
        return chain.proceed(request)
    }

    @Suppress("DEPRECATION")
    private fun isNetworkAvailable(): Boolean {
        val cm = runCatching { appContext.getSystemService(Context.CONNECTIVITY_SERVICE) }
            .getOrNull() as? ConnectivityManager ?: return true
        return cm.activeNetworkInfo?.isConnected == true
    }
}
