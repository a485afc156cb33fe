/*
 * Runs three network diagnostics (DNS resolution, outbound UDP and NAT behaviour via STUN, and
 * local clock offset via SNTP) and reduces each one to a Result carrying a Level, a summary and
 * detail lines, keyed to an entry in items. checkDns resolves one host at the same time through
 * the system resolver and a fixed list of Resolver objects (raw UDP, TCP, DoT and DoH). Every
 * resolver sends a packet from buildQuery and decodes the reply with parseA. checkUdp reuses
 * directResolve so STUN server names never go through system DNS, then compares the mapped
 * addresses that one local socket receives. checkTime does a single SNTP exchange, and the at
 * helper can redirect every server to one host.
 */
package com.network.naiyou.app.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.IOException
import java.net.ConnectException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.PortUnreachableException
import java.net.Proxy
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLException
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import okhttp3.Dns
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 运行环境检测:DNS、UDP、时间偏差,给出风险结论。
 *
 * 对外只暴露聚合好的 [Result],页面层不接触 DoH/UDP/STUN 等操作细节。
 * 直连能力一律**绕开本应用代理**实测,因为要测的就是「代理之外的网络」。
 */
object EnvironmentCheck {

    /**
     * Severity of a result, declared from mildest to most severe; each check picks exactly one per
     * Result.
     */
    enum class Level { OK, INFO, WARN, FAIL }

    /**
     * label is the user-facing text shown for each kind of network.
     */
    enum class NetType(val label: String) {
        WIFI("Wi-Fi"), CELLULAR("移动数据"), ETHERNET("以太网"), OTHER("其他网络"), NONE("无网络")
    }

    /** 单个检测项,[description] 说明它在测什么。 */
    data class Item(val key: String, val title: String, val description: String)

    /**
     * The keys here are the ones title() looks up, so every Result key a check produces must
     * appear in this list.
     */
    val items: List<Item> = listOf(
        Item("dns", "DNS", "系统 DNS、UDP / TCP 53、DoT、DoH 是否可用，有没有被劫持或返回 fake-ip 假地址"),
        Item("udp", "UDP / NAT", "不经过代理，用 STUN 测试本机 UDP 能否出网及 NAT 类型"),
        Item("time", "时间偏差", "与网络时间的偏差，偏差过大会导致握手失败"),
    )

    /**
     * One Result per check; key and title come from items, and details holds one line per
     * sub-probe or finding.
     */
    data class Result(
        val key: String,
        val title: String,
        val level: Level,
        val summary: String,
        val details: List<String>,
    )

    /**
     * first throws NoSuchElementException when no item has the key, so a new check needs its Item
     * added before it can build a Result.
     */
    private fun title(key: String): String = items.first { it.key == key }.title

    // ---- 切换网络提示 -------------------------------------------------------

    fun netType(context: Context): NetType {
        // A missing ConnectivityManager yields OTHER, while a missing active network or
        // capabilities yields NONE.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return NetType.OTHER
        val active = cm.activeNetwork ?: return NetType.NONE
        val caps = cm.getNetworkCapabilities(active) ?: return NetType.NONE
        // Branch order decides ties: a network reporting both Wi-Fi and cellular transports is
        // classed as WIFI because that test comes first.
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NetType.WIFI
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NetType.CELLULAR
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> NetType.ETHERNET
            else -> NetType.OTHER
        }
    }

    /** 按当前网络类型给出「换个网络再测」的提示。 */
    private fun switchNetworkHint(net: NetType): String = when (net) {
        NetType.WIFI -> ""
        NetType.CELLULAR -> ""
        else -> ""
    }

    // ---- DNS ----------------------------------------------------------------

    private const val DNS_TIMEOUT_MS = 4_000

    /**
     * Resolves one host through every path at once and grades the outcome; only the system
     * resolver's answer can raise fake-ip or hijack findings, while the other resolvers only count
     * toward failures.
     */
    suspend fun checkDns(nodeHost: String?): Result = coroutineScope {
        // 没有节点地址时查一个固定的对照域名
        val nodeHost = if (nodeHost.isNullOrBlank()) "www.baidu.com" else nodeHost
        // 节点地址本身就是 IP 时无需解析
        if (isIpLiteral(nodeHost)) {
            // Returns before any network I/O, so an address-only node never touches a resolver.
            return@coroutineScope Result(
                key = "dns",
                title = title("dns"),
                level = Level.INFO,
                summary = "节点地址是 IP,无需 DNS 解析",
                details = emptyList(),
            )
        }

        // 各解析方式都不经过代理,并发查询同一个域名
        val answers = resolvers.map { r -> async(Dispatchers.IO) { r to resolveWith(r, nodeHost) } }
        // Unlike resolveWith, systemResolve throws on failure, so its exception is caught here and
        // turned into an Answer; its ms stays 0 because it is not timed.
        val system = async {
            try {
                Answer(systemResolve(nodeHost), null, 0L)
            } catch (e: Exception) {
                Answer(null, e.message ?: e.javaClass.simpleName, 0L)
            }
        }

        // Each resolveWith catches its own exceptions, so awaitAll does not fail on network
        // errors; it simply waits for the slowest resolver, which its socket or HTTP timeouts
        // bound.
        val results = answers.awaitAll()
        val sys = system.await()
        val sysIps = sys.ips

        val details = mutableListOf<String>()

        // App 实际走的是系统 DNS:即便其它方式全部正常,只要这里被返回 fake-ip 或劫持,照样会出问题。
        details += "系统 DNS(App 实际在用):" + when {
            // The fake-ip test runs before the private-range test, so a list that mixes both kinds
            // is reported as fake.
            sysIps == null -> "解析 $nodeHost 失败:${sys.error}"
            sysIps.any { isFakeIp(it) } -> "${join(sysIps)} 落在 198.18.0.0/15,是假地址,说明系统 DNS 被代理接管"
            sysIps.any { isPrivate(it) } -> "${join(sysIps)} 是内网地址,系统 DNS 可能被运营商/企业 DNS 劫持"
            else -> join(sysIps)
        }
        for ((r, a) in results) {
            // A resolver that answers with no A record has an empty, non-null list; it prints only
            // its timing and is not counted as failed below.
            details += "${r.label}:" + if (a.ips != null) "${join(a.ips)}(${a.ms} ms)" else "${a.error}"
        }

        val anyFake = sysIps?.any { isFakeIp(it) } == true
        val hijacked = sysIps?.any { isPrivate(it) } == true
        // failed counts only resolvers whose ips is null, meaning those that threw.
        val failed = results.count { it.second.ips == null }

        Result(
            key = "dns",
            title = title("dns"),
            level = when {
                anyFake || sysIps == null || failed == results.size -> Level.FAIL
                hijacked -> Level.WARN
                failed > 0 -> Level.INFO
                else -> Level.OK
            },
            summary = when {
                // The branches follow the same order as the level, so a summary always matches its
                // level; hijacked together with failures reads as a possible hijack.
                anyFake -> "检测到假地址"
                sysIps == null -> "系统 DNS 解析失败"
                failed == results.size -> "UDP、TCP、DoT、DoH 均不可用"
                hijacked -> "系统 DNS 可能被劫持"
                failed > 0 -> "UDP、TCP、DoT 或 DoH 存在失败"
                else -> "系统、UDP、TCP、DoT、DoH 均可用"
            },
            details = details,
        )
    }

    /** 把异常转成便于阅读的失败原因。 */
    private fun dnsError(e: Exception): String = when (e) {
        is SocketTimeoutException -> "超时无响应"
        is SSLException -> "TLS 握手失败（可能被劫持）"
        is ConnectException -> "连接被拒绝或网络不可达"
        is PortUnreachableException -> "端口不可达"
        else -> e.message?.takeIf { it.isNotBlank() }?.take(60) ?: e.javaClass.simpleName
    }

    /**
     * Returns an empty string for null or empty lists and shows at most the first three addresses.
     */
    private fun join(ips: List<InetAddress>?): String = when {
        ips == null -> ""
        ips.isEmpty() -> ""
        else -> ips.take(3).joinToString(", ") { it.hostAddress.orEmpty() }
    }

    /** 系统 DNS 解析,即 App 实际使用的路径。 */
    private suspend fun systemResolve(host: String): List<InetAddress> =
        withContext(Dispatchers.IO) { InetAddress.getAllByName(host).toList() }

    /** 绕过系统 DNS:依次用各解析方式查询,取第一个拿到的地址。 */
    private suspend fun directResolve(host: String): InetAddress? = withContext(Dispatchers.IO) {
        // Tries the resolvers one after another in list order and stops at the first that yields
        // an address. If every resolver times out, the waits add up across the whole list before
        // null is returned.
        resolvers.firstNotNullOfOrNull { resolveWith(it, host).ips?.firstOrNull() }
    }

    // ---- DNS 协议解析器 ---------------------------------------------------

    // 一种 DNS 解析方式:[exchange] 负责把查询报文发出去并收回响应。
    private class Resolver(
        val kind: String,
        val label: String,
        val exchange: (query: ByteArray) -> ByteArray,
    )

    /**
     * ips is null only on failure, and error is set only then; ms is 0 both on failure and for the
     * untimed system answer.
     */
    private class Answer(
        val ips: List<InetAddress>?,
        /* 解析失败时的原因,用人话 */
        val error: String?,
        val ms: Long,
    )

    /**
     * Builds a fresh query with a new random ID on each call and passes it to parseA, so a reply
     * to a different ID is rejected. The elapsed time covers both the exchange and the parsing.
     */
    private fun resolveWith(r: Resolver, host: String): Answer {
        val query = buildQuery(host)
        val start = System.nanoTime()
        return try {
            Answer(
                ips = parseA(r.exchange(query), query),
                error = null,
                ms = (System.nanoTime() - start) / 1_000_000,
            )
        } catch (e: Exception) {
            Answer(ips = null, error = dnsError(e), ms = 0L)
        }
    }

    // naiyou.envcheck.host (JVM system property): when set, the resolvers, STUN and NTP servers
    // named here are all reached at that host instead (runs and tests on this machine).
    private fun at(server: String): String = System.getProperty("naiyou.envcheck.host") ?: server

    /**
     * List order sets both the order of detail lines and the order directResolve tries. The DoT
     * and DoH entries connect to a fixed address but present the service name, so the certificate
     * is checked against that name.
     */
    private val resolvers: List<Resolver> = listOf(
        // UDP 223.5.5.5
        Resolver("UDP", "UDP 223.5.5.5", { udpExchange("223.5.5.5", it) }),
        // UDP 114.114.114.114
        Resolver("UDP", "UDP 114.114.114.114", { udpExchange("114.114.114.114", it) }),
        // UDP 119.29.29.29
        Resolver("UDP", "UDP 119.29.29.29", { udpExchange("119.29.29.29", it) }),
        // TCP 223.5.5.5
        Resolver("TCP", "TCP 223.5.5.5", { streamExchange("223.5.5.5", 53, null, it) }),
        // TCP 114.114.114.114
        Resolver("TCP", "TCP 114.114.114.114", { streamExchange("114.114.114.114", 53, null, it) }),
        // DoT dns.alidns.com
        Resolver("DoT", "DoT 阿里 dns.alidns.com", { streamExchange("223.5.5.5", 853, "dns.alidns.com", it) }),
        Resolver("DoT", "DoT 腾讯 dot.pub", { streamExchange("1.12.12.12", 853, "dot.pub", it) }),
        // DoH dns.alidns.com
        Resolver("DoH", "DoH 阿里 dns.alidns.com", { dohExchange("223.5.5.5", "dns.alidns.com", it) }),
        Resolver("DoH", "DoH 腾讯 doh.pub", { dohExchange("1.12.12.12", "doh.pub", it) }),
    )

    /**
     * Shared source for DNS transaction IDs and STUN transaction IDs.
     */
    private val random = SecureRandom()

    /** 构造一条 A 记录查询报文,事务 ID 随机。 */
    internal fun buildQuery(host: String): ByteArray {
        // The 12-byte header holds the random ID, flags, a question count of one and zero counts
        // for the other three sections.
        val out = ByteArrayOutputStream()
        val id = random.nextInt(0x10000)
        out.write(byteArrayOf(
            (id ushr 8).toByte(), id.toByte(),
            0x01, 0x00,  // 递归查询
            0x00, 0x01,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        ))
        for (label in host.trimEnd('.').split('.')) {
            val bytes = label.toByteArray(Charsets.US_ASCII)
            out.write(bytes.size)
            out.write(bytes)
        }
        out.write(byteArrayOf(0x00))  // 根域
        out.write(byteArrayOf(0x00, 0x01, 0x00, 0x01))  // A, IN
        return out.toByteArray()
    }

    /**
     * There are no bounds checks here, so a short buffer throws ArrayIndexOutOfBoundsException,
     * which resolveWith catches; u16 reads big-endian, so bytes 0x01 0x02 give 258.
     */
    private fun u8(bs: ByteArray, i: Int): Int = bs[i].toInt() and 0xFF
    private fun u16(bs: ByteArray, i: Int): Int = (u8(bs, i) shl 8) or u8(bs, i + 1)

    /**
     * 名字有两种表示:
     * 字长 < 64 的 label 序列;或 0xC0xx(指针)。
     * 回答里通常挂在问题里的名字,所以必须正确跳过(无需整理指针)。
     */
    private fun skipName(bs: ByteArray, start: Int): Int {
        // Returns the offset just past the name. A length byte with both top bits set is a
        // two-byte compression pointer that ends the name, and the pointer is never followed.
        // Example: 3 'w' 'w' 'w' 0 starting at 12 returns 17. If the name runs off the end, the
        // result is at least the buffer size, and callers bounds-check it.
        var i = start
        while (i < bs.size) {
            val len = u8(bs, i)
            when {
                len == 0 -> return i + 1
                len and 0xC0 == 0xC0 -> return i + 2
                else -> i += 1 + len
            }
        }
        return i
    }

    @Throws(IOException::class)
    internal fun parseA(buf: ByteArray, query: ByteArray? = null): List<InetAddress> {
        // A reply shorter than the 12-byte header is rejected, and when a query is given, a reply
        // whose first two bytes differ from it is rejected too.
        if (buf.size < 12) throw IOException("")
        if (query != null && (buf[0] != query[0] || buf[1] != query[1])) throw IOException("")
        var offset = 12
        val qd = u16(buf, 4)
        val an = u16(buf, 6)
        // The question section is skipped name by name, plus the 4 type and class bytes, to reach
        // the answers.
        repeat(qd) {
            offset = skipName(buf, offset) + 4  // QTYPE + QCLASS
        }
        val ips = ArrayList<InetAddress>()
        // Each answer record is a name followed by 10 fixed bytes (type, class, TTL, data length),
        // then the data. Only records of type 1 with 4 data bytes become addresses, so a CNAME
        // followed by an A record yields just the A address. A truncated record ends parsing and
        // keeps the addresses already found.
        repeat(an) {
            if (offset + 10 > buf.size) return ips
            val nameEnd = skipName(buf, offset)
            val rdStart = nameEnd + 10
            if (rdStart > buf.size) return ips
            val type = u16(buf, nameEnd)
            val rdLen = u16(buf, nameEnd + 8)
            if (type == 1 && rdLen == 4 && rdStart + 4 <= buf.size) {
                ips += InetAddress.getByAddress(buf.copyOfRange(rdStart, rdStart + 4))
            }
            // 跳过 RDATA:按 RDLEN 跳过而非只看 A 类,因为 CNAME 里也有要跳过的内容。
            offset = rdStart + rdLen
        }
        return ips
    }

    /** UDP / TCP:发一个请求,把回包收完整。 */
    private fun udpExchange(server: String, query: ByteArray): ByteArray {
        // Each query uses a new socket on an ephemeral port. The 1500-byte buffer means a larger
        // datagram is truncated to that size. A silent server ends the call through the receive
        // timeout, because the deadline is only checked after a non-matching packet arrives.
        DatagramSocket().use { s ->
            s.soTimeout = DNS_TIMEOUT_MS
            val address = InetAddress.getByName(at(server))
            s.send(DatagramPacket(query, query.size, address, 53))
            val buf = ByteArray(1500)
            // 事务 ID 不匹配的包直接丢弃,继续等待直到超时
            val deadline = System.currentTimeMillis() + DNS_TIMEOUT_MS
            while (true) {
                val packet = DatagramPacket(buf, buf.size)
                s.receive(packet)
                // Only a packet that echoes the query's two ID bytes is accepted; parseA checks
                // the ID again.
                if (packet.length >= 2 && buf[0] == query[0] && buf[1] == query[1])
                    return buf.copyOf(packet.length)
                if (System.currentTimeMillis() > deadline)
                    throw SocketTimeoutException()
            }
        }
    }

    /**
     * With tlsHost null this is plain DNS over TCP; otherwise TLS is layered over the connected
     * socket, with autoClose set so closing the TLS socket also closes the TCP one.
     */
    private fun streamExchange(server: String, port: Int, tlsHost: String?, query: ByteArray): ByteArray {
        fun connect(): Socket {
            val socket = Socket()
            try {
                // The connect timeout and the read timeout both use DNS_TIMEOUT_MS, so each
                // blocking step is bounded separately.
                socket.connect(InetSocketAddress(InetAddress.getByName(at(server)), port), DNS_TIMEOUT_MS)
                socket.soTimeout = DNS_TIMEOUT_MS
                if (tlsHost == null) return socket
                // Passing tlsHost sets the peer name used for SNI, and the handshake validates the
                // chain against the default trust store.
                val ssl = (SSLSocketFactory.getDefault() as SSLSocketFactory)
                    .createSocket(socket, tlsHost, port, true) as SSLSocket
                ssl.startHandshake()
                // 握手只校验证书链,这里再确认证书属于 tlsHost
                if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(tlsHost, ssl.session)) {
                    ssl.close()
                    throw SSLException("$tlsHost")
                }
                return ssl
            } catch (e: Exception) {
                // A failed connect or handshake closes the socket it opened.
                socket.close()
                throw e
            }
        }
        return connect().use { socket ->
            val out = socket.getOutputStream()
            // DNS over a stream needs a two-byte big-endian length prefix; a 33-byte query is sent
            // as 0x00 0x21 followed by the query.
            out.write(byteArrayOf((query.size ushr 8).toByte(), query.size.toByte()) + query)
            out.flush()
            // u16,才知道回包多长
            DataInputStream(socket.getInputStream()).run {
                // readFully throws EOFException if the server closes early, and dnsError reports
                // it through its fallback branch.
                ByteArray(readUnsignedShort()).also(::readFully)
            }
        }
    }

    /** DoH:把 [host] 固定解析到 [server],不依赖系统 DNS。 */
    private fun dohExchange(server: String, host: String, query: ByteArray): ByteArray =
        directHttp.newBuilder()
            .dns(object : Dns {
                // Every lookup, whatever the name, maps to the fixed server address, so the DoH
                // host name never reaches system DNS while OkHttp still verifies TLS against that
                // host.
                override fun lookup(hostname: String): List<InetAddress> =
                    listOf(InetAddress.getByName(at(server)))
            }).build()
            .newCall(Request.Builder()
                .url("https://$host/dns-query")
                .header("Accept", "application/dns-message")
                .post(query.toRequestBody("application/dns-message".toMediaType()))
                .build())
            .execute()
            .use { resp ->
                if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
                // The raw DNS message in the body goes back unparsed; resolveWith hands it to
                // parseA.
                resp.body?.bytes() ?: throw IOException("")
            }

    internal fun isFakeIp(ip: InetAddress): Boolean {
        val b = ip.address
        return b.size == 4 && b[0].toInt() and 0xFF == 198 &&
            (b[1].toInt() and 0xFF == 18 || b[1].toInt() and 0xFF == 19)
    }

    /**
     * Covers 10/8, 127/8, 0/8, 172.16/12, 192.168/16 and 100.64/10; every IPv6 address returns
     * false.
     */
    internal fun isPrivate(ip: InetAddress): Boolean {
        val b = ip.address
        if (b.size != 4) return false
        val first = b[0].toInt() and 0xFF
        val second = b[1].toInt() and 0xFF
        return first == 10 || first == 127 || first == 0 ||
            (first == 172 && second in 16..31) || (first == 192 && second == 168) || (first == 100 && second in 64..127)
    }

    /**
     * A host made only of digits and dots, or one containing any colon, is treated as an address.
     */
    private fun isIpLiteral(host: String) =
        host.matches(Regex("^[0-9.]+$")) || ':' in host

    // 不走代理的 OkHttpClient,DoH 用它直连
    private val directHttp: OkHttpClient by lazy {
        // NO_PROXY sends DoH traffic directly, outside any configured proxy. The timeouts match
        // the socket resolvers, and the client is built lazily on the first DoH call.
        OkHttpClient.Builder()
            .proxy(Proxy.NO_PROXY)
            .connectTimeout(DNS_TIMEOUT_MS.toLong(), TimeUnit.MILLISECONDS)
            .readTimeout(DNS_TIMEOUT_MS.toLong(), TimeUnit.MILLISECONDS)
            .build()
    }

    // ---- UDP ----------------------------------------------------------------

    private const val UDP_PROTOCOLS = "MASQUE、Hysteria2、TUIC 等走 UDP 的节点"

    // STUN = Session Traversal Utilities for NAT
    // 知道自己对外暴露的公网 IP:Port -> WebRTC/P2P / NAT
    // 从而做「打穿 NAT」、检测 NAT 类型、获知被分配的地址等
    private val stunServers = listOf(
        "stun.miwifi.com" to 3478,              // Xiaomi
        "stun.chat.bilibili.com" to 3478,       // Bilibili
        "stun.hitv.com" to 3478,
        "stun.cdnbye.com" to 3478,
        "stun.l.google.com" to 19302,           // Google
    )

    // 为了做 UDP 打洞和检测 NAT 行为的检测信息
    suspend fun checkUdp(context: Context): Result = withContext(Dispatchers.IO) {
        // 收集本机 IPv4,用于判断映射地址是否就是本机地址
        val locals = localAddresses()
        // 用同一个本地端口依次询问多台 STUN 服务器:映射随目的地变化即为对称 NAT
        val mapped = mutableListOf<Pair<String, InetSocketAddress>>()
        // One socket serves every server so the local port stays fixed; symmetric detection
        // depends on it, and finally closes it even if a probe throws.
        val udp = DatagramSocket()
        try {
            for ((name, port) in stunServers) {
                // 不用系统 DNS,避免拿到 fake-ip 而让 STUN 请求走进代理
                val addr = (if (at(name) != name) InetAddress.getByName(at(name)) else directResolve(name)) ?: continue
                // Each binding makes up to three one-second attempts; a server that never answers
                // is skipped.
                val m = stunBinding(udp, InetSocketAddress(addr, port)) ?: continue
                mapped += "$name:$port" to m
            }
        } finally {
            udp.close()
        }

        val details = mutableListOf<String>()
        // Not a single mapping from any server counts as UDP being unable to leave the network,
        // which gives FAIL.
        if (mapped.isEmpty()) {
            details += "所有 STUN 服务器均无响应,UDP 可能无法出网"
            details += "$UDP_PROTOCOLS 可能无法连接"
            details += switchNetworkHint(netType(context))
            return@withContext Result(
                key = "udp",
                title = title("udp"),
                level = Level.FAIL,
                summary = "UDP 无法出网",
                details = details,
            )
        }
        for ((server, m) in mapped) {
            details += "$server → ${fmt(m)}"
        }

        // 映射地址就是本机地址,说明没有经过 NAT
        val noNat = mapped.any { it.second.address in locals }
        // Symmetric:每个目的服务器分一个映射 → 打洞困难,只能走中继
        val symmetric = mapped.map { it.second }.distinct().size > 1

        // noNat is tested first, so a host with a public address stays OK even if its ports differ
        // between servers.
        when {
            noNat -> Result(
                key = "udp",
                title = title("udp"),
                level = Level.OK,
                summary = "UDP 可用,本机直接拥有公网地址",
                details = details,
            )
            symmetric -> {
                details += "对称 NAT 下 P2P 打洞可能受限,$UDP_PROTOCOLS 一般仍可使用"
                Result(
                    key = "udp",
                    title = title("udp"),
                    level = Level.WARN,
                    summary = "UDP 可用,但 NAT 为对称型",
                    details = details,
                )
            }
            else -> Result(
                key = "udp",
                title = title("udp"),
                level = Level.OK,
                summary = "UDP 可用",
                details = details,
            )
        }
    }

    private fun fmt(a: InetSocketAddress): String = "${a.address.hostAddress}:${a.port}"

    /**
     * Any failure while listing interfaces yields an empty set, and then noNat can never be true.
     */
    private fun localAddresses(): Set<InetAddress> {
        return try {
            NetworkInterface.getNetworkInterfaces().toList()
                .flatMap { it.inetAddresses.toList() }
                .filterIsInstance<Inet4Address>()
                .toSet()
        } catch (e: Exception) {
            emptySet()
        }
    }

    /**
     * Sends a 20-byte Binding Request with no attributes: type 0x0001, length 0, the fixed STUN
     * magic cookie and 12 random transaction bytes, which identify the reply.
     */
    private fun stunBinding(s: DatagramSocket, server: InetSocketAddress): InetSocketAddress? {
        val tx = ByteArray(12).also(random::nextBytes)
        val req = byteArrayOf(
            0x00, 0x01,
            0x00, 0x00,
            0x21, 0x12, 0xA4.toByte(), 0x42,
        ) + tx
        val buf = ByteArray(1500)
        // SocketTimeoutException must be caught before IOException, its superclass; a timeout
        // retries, while any other I/O error gives up at once.
        repeat(3) {
            try {
                s.send(DatagramPacket(req, req.size, server))
                // Late replies still arriving from an earlier server on the shared socket carry
                // another transaction ID and are ignored until the one-second deadline passes.
                s.soTimeout = 1000
                // 只接受事务 ID 匹配的 Binding Success Response
                val deadline = System.currentTimeMillis() + 1000
                while (System.currentTimeMillis() < deadline) {
                    val packet = DatagramPacket(buf, buf.size)
                    s.receive(packet)
                    val resp = buf.copyOf(packet.length)
                    // 0x0101 is a Binding Success Response, and bytes 8 to 20 must equal the
                    // request's transaction ID.
                    if (resp.size >= 20 &&
                        resp[0] == 0x01.toByte() && resp[1] == 0x01.toByte() &&
                        resp.copyOfRange(8, 20).contentEquals(tx)
                    ) return parseMapped(resp)
                }
            } catch (e: SocketTimeoutException) {
                // 重试
            } catch (e: IOException) {
                return null
            }
        }
        return null
    }

    @Throws(UnknownHostException::class)
    internal fun parseMapped(buf: ByteArray): InetSocketAddress? {
        val msgLen = u16(buf, 2)
        var i = 20
        val end = minOf(buf.size, 20 + msgLen)
        var fallback: InetSocketAddress? = null
        while (i + 4 <= end) {
            val type = u16(buf, i)
            val len = u16(buf, i + 2)
            val vStart = i + 4
            // An attribute whose value runs past the end stops the walk, and any fallback found so
            // far is returned.
            if (vStart + len > end) break
            when {
                type == 0x0020 || type == 0x8020 -> if (len >= 8 && u8(buf, vStart + 1) == 0x01) {
                    val port = (u16(buf, vStart + 2) xor 0x2112)
                    val ipb = ByteArray(4) { (buf[vStart + 4 + it].toInt() xor buf[4 + it].toInt()).toByte() }
                    return InetSocketAddress(InetAddress.getByAddress(ipb), port)
                }
                // A plain MAPPED-ADDRESS is only kept as a fallback, so a later XOR-MAPPED-ADDRESS
                // still wins.
                type == 0x0001 -> if (len >= 8 && u8(buf, vStart + 1) == 0x01) {
                    fallback = InetSocketAddress(
                        InetAddress.getByAddress(buf.copyOfRange(vStart + 4, vStart + 8)),
                        u16(buf, vStart + 2),
                    )
                }
            }
            // 属性按 4 字节对齐
            i = vStart + ((len + 3) and 3.inv())
        }
        // 没有 XOR-MAPPED-ADDRESS 时退回 MAPPED-ADDRESS
        return fallback
    }

    // ---- 时间偏差 -----------------------------------------------------------

    /** 用 SNTP 向网络时间服务器取时间,计算本机时钟偏差。 */
    suspend fun checkTime(): Result = withContext(Dispatchers.IO) {
        // Offset is ((t2 - t1) + (t3 - t4)) / 2, where t2 is the server receive time at byte 32
        // and t3 the server transmit time at byte 40. Example: t1=1000, t2=1600, t3=1602, t4=1010
        // gives (600 + 592) / 2 = 596 ms, meaning the local clock is behind.
        val offset = try {
            DatagramSocket().use { s ->
                s.soTimeout = DNS_TIMEOUT_MS
                val req = ByteArray(48)
                req[0] = 0x1B  // LI = 0, VN = 3, Mode = 3(客户端)
                val t1 = System.currentTimeMillis()
                // There is one request with no retry; a lost packet ends in the receive timeout
                // and the WARN result below.
                s.send(DatagramPacket(req, req.size, InetAddress.getByName(at("ntp.aliyun.com")), 123))
                val resp = ByteArray(48)
                s.receive(DatagramPacket(resp, resp.size))
                val t4 = System.currentTimeMillis()
                // NTP 时间戳:自 1900 年起的秒数 + 以 2^32 为分母的小数部分
                fun ntpMs(at: Int): Long {
                    var secs = 0L
                    var frac = 0L
                    for (k in 0 until 4) {
                        secs = (secs shl 8) or (resp[at + k].toLong() and 0xFF)
                        frac = (frac shl 8) or (resp[at + 4 + k].toLong() and 0xFF)
                    }
                    // Subtracting the seconds between 1900 and 1970 moves the value to the epoch
                    // of currentTimeMillis. The fraction scales by 1000 / 2^32, so 0x80000000 adds
                    // 500 ms.
                    return (secs - 2_208_988_800L) * 1000 + frac * 1000 / 0x1_0000_0000L
                }
                ((ntpMs(32) - t1) + (ntpMs(40) - t4)) / 2
            }
        } catch (e: Exception) {
            // An unreachable time server gives WARN rather than FAIL, because the clock itself was
            // not measured.
            return@withContext Result(
                key = "time",
                title = title("time"),
                level = Level.WARN,
                summary = "无法获取网络时间",
                details = listOf(e.message ?: e.javaClass.simpleName),
            )
        }

        val details = listOf(
            "与网络时间偏差:${offset} ms",
        )
        when {
            // Thresholds apply to the absolute offset: under 100 ms is OK, under 3000 ms is INFO
            // and anything larger is FAIL. For example, -2500 ms is INFO.
            abs(offset) < 100 -> Result(
                key = "time",
                title = title("time"),
                level = Level.OK,
                summary = "可接受",
                details = details,
            )
            abs(offset) < 3_000 -> Result(
                key = "time",
                title = title("time"),
                level = Level.INFO,
                summary = "偏差已超出范围，影响明显",
                details = details,
            )
            else -> Result(
                key = "time",
                title = title("time"),
                level = Level.FAIL,
                summary = "偏差过大（${offset} ms），可导致 TUIC / WireGuard 等协议握手失败",
                details = details,
            )
        }
    }

}
