/*
 * Sends each request, and when the reply is HTTP 401 on any path other than the two refresh
 * endpoints, calls the refresh-by-user endpoint with the cached user name and password. It stores
 * the returned user info through CacheUtil and resends the original request once, with a Bearer
 * header built from the new access token. If there is no cached user info, or the refresh call
 * answers 401, gives no data or throws IOException, the login flag is set to false and a copy of
 * the expired 401 response is returned instead. The refresh call runs synchronously on the
 * interceptor's own thread.
 */
package com.network.naiyou.app.network

import android.util.Log
import com.network.naiyou.app.util.CacheUtil
import com.network.naiyou.data.model.bean.ApiResponse
import com.network.naiyou.data.model.bean.UserInfoBase
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import retrofit2.Call

/**
 * Token 拦截器，检查Token是否过期
 */
class TokenInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        // 获取原始请求
        val originalRequest = chain.request()
        // 执行请求
        val response = chain.proceed(originalRequest)
        // The path is checked only after the request has run, so a 401 from either refresh
        // endpoint is returned as is rather than starting another refresh.
        val path = originalRequest.url.encodedPath
        // 如果访问的是获取Token的请求，则不进行拦截
        if (path.contains("/api/client/v3/refresh") || path.contains("/api/client/v3/refreshByUser")) {
            return response
        }

        // 检查Token是否过期
        if (isTokenExpired(response)) {
            Log.e("TokenInterceptor", "检测到 Token 过期，尝试重新登录...")
            // OkHttp will not allow proceed to be called again on this chain while the earlier
            // response is still open; a copy of its (small) body stays for the failure return.
            val expired = response.newBuilder().body(response.peekBody(Long.MAX_VALUE)).build()
            response.close()

            // 重新获取Token并重试请求
            val newResponse = loginAndReSendOriginalRequest(originalRequest, chain)

            // 如果重新获取Token失败，则清空缓存并要求用户重新登录
            if (newResponse == null) {
                Log.e("TokenInterceptor", "Token 刷新失败，清空缓存并要求重新登录")
                CacheUtil.setIsLogin(false)  // 清空登录缓存
            }

            return newResponse ?: expired  // 如果没有新的 response，返回原始 response
        }

        return response
    }

    private fun loginAndReSendOriginalRequest(
        originalRequest: Request,
        chain: Interceptor.Chain,
    ): Response? {
        // A missing cached user ends the refresh before any network call is made.
        if (CacheUtil.getUserinfo() == null) {
            Log.e("TokenInterceptor", "用户未登录，无法刷新 Token")
            return null  // 用户未登录，直接返回 null
        }
        val userName = CacheUtil.userName
        val passWord = CacheUtil.passWord

        // 调用刷新 Token 接口
        val refreshCall: Call<ApiResponse<UserInfoBase>> =
            apiService.refreshByUser(userName, passWord)

        try {
            val response = refreshCall.execute()
            // Only a 401 from the refresh call is handled here; any other code falls through to
            // the body check, where a missing data field also yields null.
            if (response.code() == 401) {
                Log.e("TokenInterceptor", "刷新 Token 失败，需要重新登录")
                CacheUtil.setIsLogin(false)  // 清空登录缓存并要求重新登录
                return null  // 返回 null，停止重试
            }

            // 获取新 Token
            val userInfo = response.body()?.data
            if (userInfo != null) {
                Log.e("TokenInterceptor", "刷新 Token 成功，更新缓存")
                // 刷新成功，更新缓存
                CacheUtil.setUserInfo(userInfo)

                // header replaces any existing Authorization value, so the retried request carries
                // only the new token.
                val newRequest =
                    originalRequest.newBuilder()
                        .header("Authorization", "Bearer ${userInfo.access_token}")
                        .build()

                // The retried response is returned even if it is again 401; no second refresh is
                // tried for it.
                return chain.proceed(newRequest)
            } else {
                Log.e("TokenInterceptor", "刷新 Token 失败，未获取到新 Token")
                return null  // 刷新失败，返回 null
            }
        } catch (e: IOException) {
            // 异常处理
            Log.e("TokenInterceptor", "刷新 Token 失败: ${e.message}")
            return null  // 如果请求失败，返回 null
        }
    }

    /**
     * 判断Token是否过期，这里的逻辑需要根据你的服务器返回来定制
     */
    private fun isTokenExpired(response: Response): Boolean {
        // 你可以根据服务器返回的状态码和错误信息来判断Token是否过期
        return response.code == 401  // 服务器返回401时表示Token过期
    }
}
