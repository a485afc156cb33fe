/*
 * Retries a request once through an authenticated SOCKS proxy when the normal chain fails with an
 * IOException. Responses of any HTTP status are returned unchanged. Proxy credentials are supplied
 * by installing a process-wide java.net.Authenticator that answers only for the configured proxy
 * host and port.
 */
package com.network.naiyou.app.network

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import java.io.IOException
import java.net.Authenticator
import java.net.InetSocketAddress
import java.net.PasswordAuthentication
import java.net.Proxy
import java.util.logging.Logger

class RetryWithProxyInterceptor(
    private val builder: OkHttpClient.Builder,
    private val proxyHost: String, // 代理服务器的主机名
    private val proxyPort: Int, // 代理服务器的端口号
    private val username: String, // 代理服务器的用户名
    private val password: String, // 代理服务器的密码
) : Interceptor {

    private val logger: Logger = Logger.getLogger(RetryWithProxyInterceptor::class.java.name)


    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        try {
            return chain.proceed(originalRequest)
        } catch (e: IOException){
        // 创建用于代理请求的 OkHttpClient 实例
        val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress(proxyHost, proxyPort))
        // A SOCKS proxy takes its login from java.net.Authenticator, not from OkHttp's
        // proxyAuthenticator (which answers HTTP proxies only).
        val proxyAuthenticator = object : Authenticator() {
            override fun getPasswordAuthentication(): PasswordAuthentication? =
                if (requestingHost == proxyHost && requestingPort == proxyPort) {
                    PasswordAuthentication(username, password.toCharArray())
                } else null
        }
        // setDefault is JVM-wide and replaces any earlier default authenticator, on every failed
        // request.
        Authenticator.setDefault(proxyAuthenticator)

        // proxy() sets the proxy on the shared builder itself, so any client later built from it
        // also routes through the proxy.
        val proxyClient = builder
            .proxy(proxy)
            .build()

        // 使用代理客户端重试请求
        return proxyClient.newCall(originalRequest).execute() // 返回代理请求的结果
    }

    }
}
