/*
 * Resolves hostnames for OkHttp over DNS-over-HTTPS and falls back to the system resolver. lookup
 * returns IP literals as they are, then asks the lazily built DoH resolver, whose queries go
 * through its own disk-cached client. Either an empty answer or any exception sends the same
 * hostname to Dns.SYSTEM.
 */
package com.network.naiyou.app.network

import com.network.naiyou.app.util.Log
import me.hgj.jetpackmvvm.base.appContext
import okhttp3.Cache
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.dnsoverhttps.DnsOverHttps
import java.io.File
import java.net.InetAddress
import java.util.concurrent.TimeUnit

/**
 * 安全 DNS：DNS-over-HTTPS（AliDNS），使用独立的带磁盘缓存的 client。IP 字面量直接返回；
 * DoH 无结果或解析失败时回退系统 DNS。
 */
object SecureDns : Dns {
    private const val ALIDNS_DOH = "https://dns.alidns.com/dns-query"
    /**
     * Matches IPv4 dotted quads, or any string of hex digits, colons and dots that contains a
     * colon, so IPv6 forms qualify; matches() needs the whole hostname to fit.
     */
    private val IP_LITERAL = Regex("([0-9a-fA-F]*:[0-9a-fA-F:.]*)|(\\d{1,3}(\\.\\d{1,3}){3})")

    private val bootstrapClient by lazy {
        // Built on first use, so appContext must be ready by the first lookup; the 5-second
        // timeouts cap the wait before the fallback runs.
        OkHttpClient.Builder().cache(Cache(File(appContext.cacheDir, "doh_cache"), 5L * 1024 * 1024))
            .connectTimeout(5, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS).build()
    }

    private val doh by lazy {
        DnsOverHttps.Builder().client(bootstrapClient).url(ALIDNS_DOH.toHttpUrl())
            .bootstrapDnsHosts(InetAddress.getByName("223.5.5.5"), InetAddress.getByName("223.6.6.6"))
            .includeIPv6(false).build()
    }

    override fun lookup(hostname: String): List<InetAddress> {
        if (IP_LITERAL.matches(hostname)) return listOf(InetAddress.getByName(hostname))
        return try {
            // With IPv6 excluded only IPv4 records come back, and an empty list triggers the
            // fallback just as an exception does.
            doh.lookup(hostname).ifEmpty {
                Log.w("SecureDns", "DoH 无结果($hostname)，回退系统 DNS"); Dns.SYSTEM.lookup(hostname)
            }
        } catch (e: Exception) {
            Log.w("SecureDns", "DoH 解析失败($hostname)：${e.message}，回退系统 DNS"); Dns.SYSTEM.lookup(hostname)
        }
    }
}
