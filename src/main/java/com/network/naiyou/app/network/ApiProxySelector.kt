package com.network.naiyou.app.network

import com.tencent.mmkv.MMKV
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.util.concurrent.TimeUnit

/**
 * Router for app API hosts.
 */
class ApiProxySelector(
    private val platform: ProxySelector? = ProxySelector.getDefault(),
    private val hosts: Set<String> = apiProxyHosts,
    private val port: () -> Int = {
        MMKV.mmkvWithID("SETTING", MMKV.MULTI_PROCESS_MODE).decodeString("pref_socks_port")
            ?.toIntOrNull()
            ?: 10808
    }
) : ProxySelector() {
    override fun select(uri: URI): List<Proxy> {
        // Without a platform answer, NO_PROXY keeps a direct route available.
        val fallback = platform?.select(uri).orEmpty().ifEmpty { listOf(Proxy.NO_PROXY) }

        if (uri.scheme != "https" || uri.host !in hosts) return fallback

        // Ports outside 1..65535, such as 0, skip the local proxy.
        val socksPort = port().takeIf { it in 1..65535 } ?: return fallback
        val localProxy = Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", socksPort))
        return if (System.nanoTime() < preferLocalUntil) {
            (listOf(localProxy) + fallback).distinct()
        } else {
            (fallback + localProxy).distinct()
        }
    }

    override fun connectFailed(uri: URI, sa: SocketAddress, ioe: IOException) {
        platform?.connectFailed(uri, sa, ioe)
    }

    companion object {
        @Volatile
        private var preferLocalUntil = Long.MIN_VALUE

        fun onEndpointFailure(host: String) {
            if (host in apiProxyHosts) preferLocalUntil = System.nanoTime() + TimeUnit.MINUTES.toNanos(1)
        }
    }
}
