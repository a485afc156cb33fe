/*
 * Answers libbox DNS requests through the Android system resolver. From Android Q, exchange
 * forwards whole DNS wire messages through DnsResolver.rawQuery, and lookup resolves one address
 * family through DnsResolver.query; on older releases lookup uses InetAddress.getAllByName
 * instead. The asynchronous callbacks fill local variables and release a CountDownLatch, so each
 * call blocks its caller for up to five seconds, and libbox cancellation is passed on through a
 * CancellationSignal.
 */
package com.network.naiyou.bg

import android.net.DnsResolver
import android.os.Build
import android.os.CancellationSignal
import android.util.Log
import androidx.annotation.RequiresApi
import io.nekohasekai.libbox.ExchangeContext
import io.nekohasekai.libbox.Func
import io.nekohasekai.libbox.LocalDNSTransport
import java.io.IOException
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

/** 本地 DNS 解析器：通过系统解析器处理 libbox 的 DNS 请求 */
object LocalResolver : LocalDNSTransport {

    /**
     * Runs each resolver callback on the thread that delivers it; the callback only sets locals
     * and releases the latch the caller waits on.
     */
    private val executor = Executor { it.run() }

    /**
     * True only on Android Q and later, where the rawQuery call used by exchange is available.
     */
    override fun raw(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
    }

    override fun exchange(context: ExchangeContext, message: ByteArray) {
        val latch = CountDownLatch(1)
        val signal = CancellationSignal()
        context.onCancel { signal.cancel() }
        var answer: ByteArray? = null
        var rcode = 0
        var error: Exception? = null
        DnsResolver.getInstance().rawQuery(
            null, message, DnsResolver.FLAG_NO_RETRY, executor, signal,
            object : DnsResolver.Callback<ByteArray> {
                override fun onAnswer(reply: ByteArray, rc: Int) {
                    answer = reply
                    rcode = rc
                    latch.countDown()
                }

                override fun onError(e: DnsResolver.DnsException) {
                    error = e
                    latch.countDown()
                }
            }
        )
        // On timeout an IOException is thrown; if onError fired instead, its DnsException is
        // rethrown on the next line.
        if (!latch.await(5, TimeUnit.SECONDS)) throw IOException("dns exchange timeout")
        error?.let { throw it }
        // A nonzero response code, such as 3 for NXDOMAIN, is reported through errorCode instead
        // of returning the reply bytes.
        if (rcode != 0) {
            context.errorCode(rcode)
        } else {
            context.rawSuccess(answer ?: ByteArray(0))
        }
    }

    override fun lookup(context: ExchangeContext, network: String, domain: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            lookupModern(context, network, domain)
        } else {
            lookupLegacy(context, network, domain)
        }
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    private fun lookupModern(context: ExchangeContext, network: String, domain: String) {
        // Only ip4 and ip6 are accepted, in any letter case; any other value throws here, while
        // the legacy path returns every family.
        val type = when (network.lowercase()) {
            "ip4" -> DnsResolver.TYPE_A
            "ip6" -> DnsResolver.TYPE_AAAA
            else -> throw IllegalArgumentException("unsupported dns network: $network")
        }
        val latch = CountDownLatch(1)
        val signal = CancellationSignal()
        context.onCancel { signal.cancel() }
        var answer: List<InetAddress>? = null
        var rcode = 0
        var error: Exception? = null
        // A null network selects the default network, and the trailing dot is stripped, so
        // "example.com." is queried as "example.com".
        DnsResolver.getInstance().query(
            null, domain.trimEnd('.'), type, executor, signal,
            object : DnsResolver.Callback<List<InetAddress>> {
                override fun onAnswer(addresses: List<InetAddress>, rc: Int) {
                    answer = addresses
                    rcode = rc
                    latch.countDown()
                }

                override fun onError(e: DnsResolver.DnsException) {
                    error = e
                    latch.countDown()
                }
            }
        )
        if (!latch.await(5, TimeUnit.SECONDS)) throw IOException("dns lookup timeout: $domain")
        error?.let { throw it }
        if (rcode != 0) {
            context.errorCode(rcode)
        } else {
            context.success((answer ?: emptyList()).joinToString("\n") { it.hostAddress ?: "" })
        }
    }

    private fun lookupLegacy(context: ExchangeContext, network: String, domain: String) {
        // Any resolution failure, including an unknown host, is logged and rethrown wrapped in an
        // IOException.
        val addresses = try {
            InetAddress.getAllByName(domain.trimEnd('.')).toList()
        } catch (e: Exception) {
            Log.w("", "LocalResolver legacy lookup failed: $domain", e)
            throw IOException(e)
        }
        val filtered = when (network.lowercase()) {
            "ip4" -> addresses.filterIsInstance<Inet4Address>()
            "ip6" -> addresses.filterIsInstance<Inet6Address>()
            else -> addresses
        }
        context.success(filtered.joinToString("\n") { it.hostAddress ?: "" })
    }
}
