/*
 * Checks whether nodes can be reached, in two ways. tcping times a plain TCP connect to a host and
 * port, and testConnection fetches a test page through the local proxy port. realPingEndpoint
 * pulls the first server address out of a config JSON and passes it to tcping. Sockets whose
 * connect is still in progress sit in a synchronized set, so closeAllTcpSockets can abort them
 * from another thread. Every call blocks.
 */
package com.network.naiyou.app.util

import android.content.Context
import com.network.naiyou.R
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.URL
import java.util.Collections

/**
 * 测速：TCP 握手耗时、经本地代理的连通性测试。
 */
object SpeedtestUtil {

    /**
     * A TCP connect gets 3 s. An HTTP check gets 10 s to connect and 10 s more to read, so
     * testConnection can block for about 20 s.
     */
    private const val TCP_TIMEOUT_MS = 3000
    private const val HTTP_TIMEOUT_MS = 10_000

    /** 经代理请求的测试地址，返回 204 即为可用。 */
    private const val TEST_URL = "http://www.gstatic.com/generate_204"

    /** Sockets of connects in progress, so closeAllTcpSockets can abort them. */
    private val tcpSockets = Collections.synchronizedSet(HashSet<Socket>())

    /**
     * 到 host:port 的 TCP 握手耗时（毫秒，不含域名解析）；解析失败、超时、被拒或被
     * [closeAllTcpSockets] 中断时为 -1。阻塞调用，须在后台线程执行。
     */
    fun tcping(host: String, port: Int): Long {
        // A blank host, or a port outside 1..65535 such as 0 or 70000, fails at once with no name
        // lookup.
        if (host.isBlank() || port !in 1..65535) return -1L
        val address = try {
            InetAddress.getByName(host)
        } catch (e: Exception) {
            return -1L
        }
        val socket = Socket()
        // The socket is registered before connect, so closeAllTcpSockets can reach it while
        // connect is blocked.
        tcpSockets += socket
        return try {
            // Timing starts after the name lookup, so DNS time is not counted.
            val start = System.nanoTime()
            socket.connect(InetSocketAddress(address, port), TCP_TIMEOUT_MS)
            // Integer division drops the fraction, so a 2.9 ms connect (2,900,000 ns) reads as 2.
            val elapsed = (System.nanoTime() - start) / 1_000_000
            // A connect that completes within the first millisecond still reads as 1 ms.
            elapsed.coerceAtLeast(1L)
        } catch (e: Exception) {
            -1L
        } finally {
            // The socket is removed and closed on every path, success included, so the set only
            // ever holds connects that are still running.
            tcpSockets -= socket
            try {
                socket.close()
            } catch (_: Exception) {}
        }
    }

    /** 关闭所有进行中的 tcping，它们随即返回 -1。 */
    fun closeAllTcpSockets() {
        // Copying and clearing happen under the set's own lock, and closing happens outside it. A
        // closed socket makes its connect throw, so that tcping returns -1.
        val sockets = synchronized(tcpSockets) { tcpSockets.toList().also { tcpSockets.clear() } }
        sockets.forEach {
            try {
                it.close()
            } catch (_: Exception) {}
        }
    }

    /**
     * 对一份测试配置（sing-box JSON，也认 v2ray 的 vnext/servers 写法）里第一个带地址的
     * 出站做 [tcping]；配置里找不到地址时为 -1。
     */
    fun realPingEndpoint(config: String): Long {
        val endpoint = findEndpoint(config) ?: return -1L
        return tcping(endpoint.first, endpoint.second)
    }

    /**
     * 经本机代理端口（mixed 入站，HTTP 代理方式）请求 [TEST_URL]，
     * 返回给用户看的结果文案：成功为耗时，失败为错误说明。阻塞调用。
     */
    fun testConnection(context: Context, port: Int): String {
        var conn: HttpURLConnection? = null
        return try {
            val proxy = Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", port))
            conn = URL(TEST_URL).openConnection(proxy) as HttpURLConnection
            conn.connectTimeout = HTTP_TIMEOUT_MS
            conn.readTimeout = HTTP_TIMEOUT_MS
            // Redirects are not followed, so a 3xx reply is reported as an error status code.
            conn.instanceFollowRedirects = false
            conn.useCaches = false
            conn.setRequestProperty("Connection", "close")
            val start = System.currentTimeMillis()
            // Reading responseCode sends the request and waits for the status line, so the time
            // covers connect, proxying and the first reply.
            val code = conn.responseCode
            val elapsed = System.currentTimeMillis() - start
            if (code == HttpURLConnection.HTTP_NO_CONTENT || code == HttpURLConnection.HTTP_OK) {
                context.getString(R.string.connection_test_available, elapsed)
            } else {
                context.getString(R.string.connection_test_error_status_code, code)
            }
        } catch (e: Exception) {
            Log.d("com.work.naiyou", "testConnection failed: $e")
            // When the exception carries no message, its class name is shown instead.
            context.getString(R.string.connection_test_error, e.message ?: e.javaClass.simpleName)
        } finally {
            conn?.disconnect()
        }
    }

    /** (host, port) of the first outbound that names a server. */
    private fun findEndpoint(config: String): Pair<String, Int>? {
        val outbounds = try {
            JSONObject(config).optJSONArray("outbounds")
        } catch (e: Exception) {
            null
        } ?: return null
        // For outbounds [{"type":"direct"}, {"server":"a.com","server_port":443}], the first has
        // no server and no settings and is skipped, so the result is ("a.com", 443).
        for (i in 0 until outbounds.length()) {
            val outbound = outbounds.optJSONObject(i) ?: continue
            // sing-box: "server" and "server_port" on the outbound itself.
            val server = outbound.optString("server")
            val serverPort = outbound.optInt("server_port", 0)
            if (server.isNotBlank() && serverPort > 0) return server to serverPort
            // v2ray: settings.vnext[0] or settings.servers[0] with address and port.
            val settings = outbound.optJSONObject("settings") ?: continue
            firstAddress(settings.optJSONArray("vnext"))?.let { return it }
            firstAddress(settings.optJSONArray("servers"))?.let { return it }
        }
        return null
    }

    private fun firstAddress(list: JSONArray?): Pair<String, Int>? {
        // Only the first entry of vnext or servers is checked, and it needs both a non-blank
        // address and a positive port.
        val item = list?.optJSONObject(0) ?: return null
        val address = item.optString("address")
        val port = item.optInt("port", 0)
        return if (address.isNotBlank() && port > 0) address to port else null
    }
}
