package com.network.naiyou.app.network

import okhttp3.Authenticator
import okhttp3.Credentials
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.logging.Logger

class RetryWithProxyInterceptor(
    private val builder: OkHttpClient.Builder,
    private val proxyHost: String, // 代理服务器的主机名
    private val proxyPort: Int, // 代理服务器的端口号
    private val username: String, // 代理服务器的用户名
    private val password: String, // 代理服务器的密码
) : Interceptor {

    private val logger: Logger = Logger.getLogger(ServerSwitchInterceptor::class.java.name)


    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        try {
            return chain.proceed(originalRequest)
        } catch (e: IOException){
        // 创建用于代理请求的 OkHttpClient 实例
        val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress(proxyHost, proxyPort))
        val proxyAuthenticator = Authenticator { _, response ->
            val credential = Credentials.basic(username, password)
            response.request.newBuilder()
                .header("Proxy-Authorization", credential)
                .build()
        }

        val proxyClient = builder
            .proxy(proxy)
            .proxyAuthenticator(proxyAuthenticator)
            .build()

        // 使用代理客户端重试请求
        val proxiedRequest = proxyClient.newCall(originalRequest).execute()

        return proxiedRequest // 返回代理请求的结果
    }

    }
}
