/*
 * Bridges the libbox core to Android. openTun turns the core's TunOptions into a VPN builder
 * configuration and returns the tunnel descriptor. autoDetectInterfaceControl protects the core's
 * sockets so they bypass that tunnel. startDefaultInterfaceMonitor registers a connectivity
 * callback whose events are posted to a private HandlerThread, where report resolves the interface
 * name and index and pushes them to the core, and closeDefaultInterfaceMonitor undoes both steps.
 * tunFd, monitorThread and defaultNetworkCallback are the only mutable state, so openTun/closeTun
 * and start/close are meant to be paired. The remaining methods answer one-shot queries by reading
 * system services and wrapping the results in list-backed iterators.
 */
package com.network.naiyou.bg

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.ProxyInfo
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.ParcelFileDescriptor
import android.system.OsConstants
import android.util.Base64
import android.util.Log

import io.nekohasekai.libbox.ConnectionOwner
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.NeighborUpdateListener
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.Notification
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.libbox.WIFIState

import java.io.IOException
import java.net.InetSocketAddress
import java.net.InterfaceAddress
import java.net.NetworkInterface
import java.security.KeyStore

/**
 * io.nekohasekai.libbox.PlatformInterface 的 Android 实现。
 * 提供：openTun（建立 TUN 网卡）、默认出口接口监测、
 * 按 uid 找连接归属进程、读 Wi-Fi、系统证书、本地 DNS transport。
 */
class PlatformInterfaceImpl(
    private val context: Context,
    private val vpn: V2RayVpnService?,
) : PlatformInterface {

    /**
     * Resolved on first use, so constructing this object does not touch the system service; every
     * monitor, interface and owner lookup shares this one instance.
     */
    private val connectivity by lazy {
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    /**
     * Written by openTun and closeTun and read by getTunFd; volatile so a reader on another thread
     * sees either the latest descriptor or null.
     */
    @Volatile
    private var tunFd: ParcelFileDescriptor? = null
    /**
     * Set by startDefaultInterfaceMonitor and read by closeDefaultInterfaceMonitor, which needs
     * both to unregister the callback and stop the looper.
     */
    private var monitorThread: HandlerThread? = null
    private var defaultNetworkCallback: ConnectivityManager.NetworkCallback? = null

    // ---- TUN：按核心下发的参数建网卡并返回 fd ----
    override fun openTun(options: TunOptions): Int {
        // The constructor accepts a null vpn, but building a tunnel needs the VpnService builder,
        // so this throws instead of returning a descriptor.
        val vpnService = vpn ?: throw IllegalStateException("openTun called without VPN service")

        val builder = vpnService.newVpnBuilder()
        builder.setMtu(options.getMTU())

        // Every IPv4 and IPv6 address/prefix pair from the core becomes an address on the tunnel
        // interface.
        val addr4 = options.getInet4Address()
        while (addr4.hasNext()) {
            val p = addr4.next()
            builder.addAddress(p.address(), p.prefix())
        }
        val addr6 = options.getInet6Address()
        while (addr6.hasNext()) {
            val p = addr6.next()
            builder.addAddress(p.address(), p.prefix())
        }

        // Routes, DNS and the per-app include/exclude lists are applied only when the core asks
        // for auto-route; otherwise the tunnel gets only its addresses, MTU and an optional proxy.
        if (options.getAutoRoute()) {
            // A missing or unusable DNS address is only logged, so the tunnel is still established
            // without a DNS server.
            try {
                builder.addDnsServer(options.getDNSServerAddress().getValue())
            } catch (e: Exception) {
                Log.d("com.work.naiyou", "openTun dns: $e")
            }
            var hasRoute = false
            val route4 = options.getInet4RouteAddress()
            while (route4.hasNext()) {
                val r = route4.next()
                builder.addRoute(r.address(), r.prefix())
                hasRoute = true
            }
            // 未下发 IPv4 路由时走全路由
            if (!hasRoute) builder.addRoute("0.0.0.0", 0)

            var hasRoute6 = false
            val route6 = options.getInet6RouteAddress()
            while (route6.hasNext()) {
                val r = route6.next()
                builder.addRoute(r.address(), r.prefix())
                hasRoute6 = true
            }
            // 有 IPv6 地址但未下发 IPv6 路由时同样走全路由
            if (!hasRoute6 && options.getInet6Address().hasNext()) builder.addRoute("::", 0)

            // Becomes true only when at least one addAllowedApplication call succeeds; a package
            // that is not installed throws and is skipped, so a list of only unknown packages
            // behaves like no list at all.
            var hasInclude = false
            val includePackages = options.getIncludePackage()
            while (includePackages.hasNext()) {
                try {
                    builder.addAllowedApplication(includePackages.next())
                    hasInclude = true
                } catch (e: Exception) {
                    Log.d("com.work.naiyou", "include app: $e")
                }
            }

            // Once an allowed list has been applied, the builder rejects disallowed entries; each
            // rejection, like an unknown package, is caught and logged without aborting the build.
            val excludePackages = options.getExcludePackage()
            while (excludePackages.hasNext()) {
                try {
                    builder.addDisallowedApplication(excludePackages.next())
                } catch (e: Exception) {
                    Log.d("com.work.naiyou", "exclude app: $e")
                }
            }

            // 没有成功放入任何允许应用时，排除本应用自身，防止代理自身连接再入 VPN（回环）
            if (!hasInclude) {
                try { builder.addDisallowedApplication(context.packageName) } catch (e: Exception) { Log.d("com.work.naiyou", "exclude self: $e") }
            }
        }

        // Android 10+：设置 libbox 下发的 HTTP 代理
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && options.isHTTPProxyEnabled()) {
            // ProxyInfo.buildDirectProxy and setHttpProxy exist only from API 29, hence the SDK
            // check alongside the core's flag.
            builder.setHttpProxy(
                ProxyInfo.buildDirectProxy(options.getHTTPProxyServer(), options.getHTTPProxyServerPort())
            )
        }

        // establish returns null when the app lacks VPN consent, and that null is turned into an
        // exception for the core.
        val parcel = builder.establish()
            ?: throw IllegalStateException("VpnService.establish() 返回 null, 可能未授予 VPN 权限")

        // The previous descriptor is closed only after the new one is established, so a failed
        // rebuild above leaves the old tunnel open; close errors are ignored.
        try {
            tunFd?.close()
        } catch (_: Exception) {
        }
        tunFd = parcel
        // The raw int stays owned by the ParcelFileDescriptor kept in tunFd, and closeTun or the
        // next openTun closes it.
        return parcel.fd
    }

    /**
     * Can be called repeatedly, because after the first call tunFd is null and the close is
     * skipped.
     */
    fun closeTun() {
        try { tunFd?.close() } catch (_: Exception) {}
        tunFd = null
    }

    // ---- 防路由回环（usePlatformAutoDetectInterfaceControl） ----
    override fun usePlatformAutoDetectInterfaceControl(): Boolean = true
    /**
     * The core passes socket descriptors here because usePlatformAutoDetectInterfaceControl
     * returns true; protect lets such a socket bypass the tunnel, and with a null vpn the call
     * does nothing.
     */
    override fun autoDetectInterfaceControl(fd: Int) {
        vpn?.protect(fd)
    }

    // ---- useProcFS：API 29 以下读 /proc 自查连接归属进程 ----
    override fun useProcFS(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q

    override fun includeAllNetworks(): Boolean = false

    // ---- iOS/tvOS 专属，Android 无需实现 ----
    override fun underNetworkExtension(): Boolean = false

    override fun sendNotification(notification: Notification) {
        // 不处理 libbox 通知
    }

    // ---- 出口接口监测 ----
    // 把当前默认出口接口的名称与 index 回报给核心；
    // ConnectivityManager.NetworkCallback 在独立 HandlerThread 派发。
    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        // A dedicated thread keeps the callbacks and the sleeping retries in report off the main
        // looper.
        val thread = HandlerThread("naiyou-net-monitor").also { it.start() }
        monitorThread = thread
        val handler = Handler(thread.looper)

        // Every event re-posts to the same handler, so reports run one at a time in arrival order;
        // onLost reports null, which clears the core's default interface.
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) { handler.post { report(listener, network) } }
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) { handler.post { report(listener, network) } }
            override fun onLost(network: Network) { handler.post { report(listener, null) } }
        }
        defaultNetworkCallback = callback

        // 只关注可上网、非受限的网络
        val req = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
            .build()
        // The API depends on the SDK level: S and later track the best network matching req, P
        // through R request such a network, and older versions follow the system default network,
        // passing the handler only from O. Registration failure is only logged, leaving the core
        // without updates.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                connectivity.registerBestMatchingNetworkCallback(req, callback, handler)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                connectivity.requestNetwork(req, callback, handler)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                connectivity.registerDefaultNetworkCallback(callback, handler)
            } else {
                connectivity.registerDefaultNetworkCallback(callback)
            }
        } catch (e: Exception) {
            Log.e("com.work.naiyou", "register default network callback failed", e)
        }
    }

    /**
     * Runs on the monitor thread and blocks it while retrying; e.g. if the name and index first
     * resolve on the third check, the report arrives after about 200 ms.
     */
    fun report(listener: InterfaceUpdateListener, network: Network?) {
        if (network == null) {
            Log.d("com.work.naiyou", "monitor: default interface lost")
            // An empty name with index -1 tells the core there is no usable default interface;
            // both the lost case and the exhausted-retries case send it.
            listener.updateDefaultInterface("", -1, false, false)
            return
        }
        // 最多重试 10 次、每次间隔 100ms，等待接口名与 index 就绪
        for (attempt in 0 until 10) {
            val name = connectivity.getLinkProperties(network)?.interfaceName
            if (!name.isNullOrEmpty()) {
                // A name present in LinkProperties but not yet known to NetworkInterface counts as
                // not ready and uses up one attempt.
                val index = try {
                    NetworkInterface.getByName(name)?.index ?: throw NoSuchElementException()
                } catch (_: Exception) {
                    Thread.sleep(100)
                    continue
                }
                val caps = connectivity.getNetworkCapabilities(network)
                // When capabilities are unavailable, both flags default to false; otherwise
                // expensive means metered and constrained means restricted.
                val expensive = caps != null && !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
                val constrained = caps != null && !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
                Log.d("com.work.naiyou", "monitor: default interface=$name index=$index")
                listener.updateDefaultInterface(name, index, expensive, constrained)
                return
            }
            Thread.sleep(100)
        }
        Log.d("com.work.naiyou", "monitor: interface not ready after retries")
        listener.updateDefaultInterface("", -1, false, false)
    }

    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        // Unregistering first stops new events, and quitSafely then lets reports already queued
        // finish before the looper ends.
        defaultNetworkCallback?.let {
            try {
                connectivity.unregisterNetworkCallback(it)
            } catch (_: Exception) {
            }
        }
        defaultNetworkCallback = null
        monitorThread?.quitSafely()
        monitorThread = null
    }

    /**
     * Lists only networks that have link properties, capabilities, an interface name and a
     * matching java.net interface; a network missing any of these is skipped without logging.
     */
    override fun getInterfaces(): NetworkInterfaceIterator {
        val result = ArrayList<io.nekohasekai.libbox.NetworkInterface>()
        // The outer catch covers failures while enumerating networks or system interfaces, so the
        // result is an empty or partial list rather than an exception.
        try {
        val networks = connectivity.allNetworks
        val systemInterfaces: List<NetworkInterface> =
            NetworkInterface.getNetworkInterfaces()?.toList() ?: emptyList()

        for (network in networks) {
            try {
                val linkProperties = connectivity.getLinkProperties(network) ?: continue
                val capabilities = connectivity.getNetworkCapabilities(network) ?: continue
                val ifaceName = linkProperties.interfaceName ?: continue
                val javaIface = systemInterfaces.firstOrNull { it.name == ifaceName } ?: continue

                val iface = io.nekohasekai.libbox.NetworkInterface()
                iface.setName(ifaceName)
                iface.setIndex(javaIface.index)

                // 接口类型：0 WIFI、1 蜂窝、2 以太网、3 其他
                iface.setType(
                    when {
                        // The first matching transport wins, so a network with both Wi-Fi and
                        // cellular transports is reported as 0.
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 0
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 1
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 2
                        else -> 3
                    },
                )

                // If reading the MTU throws, 1500 is reported instead.
                iface.setMTU(
                    try {
                        javaIface.mtu
                    } catch (_: Exception) {
                        1500
                    }
                )

                // Addresses without a host string are dropped because toPrefixString returns null
                // for them.
                val addresses = javaIface.interfaceAddresses
                    .mapNotNull { it.toPrefixString() }
                iface.setAddresses(StringArrayIterator(addresses))

                val dnsServers = linkProperties.dnsServers.mapNotNull { it.hostAddress }
                iface.setDNSServer(StringArrayIterator(dnsServers))

                // UP and RUNNING come from the INTERNET capability, not from the kernel's
                // interface flags; the other flags come from java.net.
                var flags = 0
                if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    flags = flags or OsConstants.IFF_UP or OsConstants.IFF_RUNNING
                }
                if (javaIface.isLoopback) flags = flags or OsConstants.IFF_LOOPBACK
                if (javaIface.isPointToPoint) flags = flags or OsConstants.IFF_POINTOPOINT
                if (javaIface.supportsMulticast()) flags = flags or OsConstants.IFF_MULTICAST
                iface.setFlags(flags)

                iface.setMetered(
                    !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED),
                )

                result.add(iface)
            } catch (e: Exception) {
                Log.d("com.work.naiyou", "getInterfaces skip: $e")
            }
        }
        } catch (e: Exception) {
            Log.e("com.work.naiyou", "getInterfaces failed", e)
        }
        Log.d("com.work.naiyou", "getInterfaces -> ${result.size}")
        return InterfaceArrayIterator(result)
    }

    // ---- 按协议与源/目的地址找连接归属进程 uid ----
    @Throws(IOException::class)
    override fun findConnectionOwner(
        ipProtocol: Int,
        sourceAddress: String,
        sourcePort: Int,
        destinationAddress: String,
        destinationPort: Int,
    ): ConnectionOwner {
        // getConnectionOwnerUid exists only from API 29; below that, useProcFS returns true and
        // this method throws.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            throw UnsupportedOperationException("findConnectionOwner requires Android 10+")
        }
        val uid = connectivity.getConnectionOwnerUid(
            ipProtocol,
            InetSocketAddress(sourceAddress, sourcePort),
            InetSocketAddress(destinationAddress, destinationPort),
        )
        // -1 is the platform's value for no owner found, and it is raised as the IOException
        // declared by @Throws.
        if (uid == -1) {
            throw IOException("connection owner not found")
        }
        return ConnectionOwner().apply {
            userId = uid
            // A uid shared by several packages reports only the first; a lookup failure leaves
            // androidPackageName unset but still returns the uid.
            try {
                context.packageManager.getPackagesForUid(uid)?.firstOrNull()?.let {
                    androidPackageName = it
                }
            } catch (_: Exception) {
            }
        }
    }

    // ---- 本地 DNS transport ----
    override fun localDNSTransport(): LocalDNSTransport = LocalResolver

    // ---- WIFI 状态（供规则判断） ----
    override fun readWIFIState(): WIFIState? {
        // On S and later the Wi-Fi info comes from the active network's transportInfo, so a
        // non-Wi-Fi active network yields null; older releases use the deprecated
        // WifiManager.connectionInfo.
        val ssid: String?
        val bssid: String?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val network = connectivity.activeNetwork ?: return null
            val caps = connectivity.getNetworkCapabilities(network) ?: return null
            val info = caps.transportInfo as? WifiInfo ?: return null
            ssid = info.ssid
            bssid = info.bssid
        } else {
            @Suppress("DEPRECATION")
            val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
                ?: return null
            @Suppress("DEPRECATION")
            val info = wm.connectionInfo ?: return null
            ssid = info.ssid
            bssid = info.bssid
        }
        // An unknown or null SSID gives an empty state rather than null; a quoted SSID such as
        // "\"Home\"" becomes Home below.
        if (ssid == null || ssid == "<unknown ssid>") return WIFIState("", "")
        val cleanSsid = if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid.substring(1, ssid.length - 1)
        } else {
            ssid
        }
        return WIFIState(cleanSsid, bssid ?: "")
    }

    // ---- 系统证书（sing-box 需要系统根证书信任链） ----
    override fun systemCertificates(): StringIterator {
        // Each certificate in the Android CA store is wrapped as a PEM block whose base64 body is
        // on one line; on failure, the certificates gathered so far are still returned.
        val pems = mutableListOf<String>()
        try {
            // This keystore type is initialised with load(null, null), with no stream or password.
            val ks = KeyStore.getInstance("AndroidCAStore").apply { load(null, null) }
            val aliases = ks.aliases()
            while (aliases.hasMoreElements()) {
                val cert = ks.getCertificate(aliases.nextElement()) ?: continue
                val der = Base64.encodeToString(cert.encoded, Base64.NO_WRAP)
                pems.add("-----BEGIN CERTIFICATE-----\n$der\n-----END CERTIFICATE-----")
            }
        } catch (e: Exception) {
            Log.w("com.work.naiyou", "systemCertificates 读取失败", e)
        }
        return StringArrayIterator(pems)
    }

    // ---- 其余平台接口：空实现 ----
    override fun clearDNSCache() {}
    /**
     * These are no-ops: DNS cache clearing, interface registration and neighbor monitoring get no
     * platform support here.
     */
    override fun registerMyInterface(name: String) {}
    override fun startNeighborMonitor(listener: NeighborUpdateListener) {}
    override fun closeNeighborMonitor(listener: NeighborUpdateListener) {}
    /** 当前 TUN fd。 */
    fun getTunFd(): ParcelFileDescriptor? = tunFd

    // ---- 迭代器适配 ----
    private class StringArrayIterator(private val list: List<String>) : StringIterator {
        /**
         * A single forward cursor: len always reports the full size however many items were
         * consumed, and next past the end throws IndexOutOfBoundsException.
         */
        private var index = 0
        override fun len(): Int = list.size
        override fun hasNext(): Boolean = index < list.size
        override fun next(): String = list[index++]
    }

    private class InterfaceArrayIterator(
        private val list: List<io.nekohasekai.libbox.NetworkInterface>,
    ) : NetworkInterfaceIterator {
        /**
         * Same forward cursor over the interfaces built in getInterfaces; each instance can be
         * walked only once.
         */
        private var index = 0
        override fun hasNext(): Boolean = index < list.size
        override fun next(): io.nekohasekai.libbox.NetworkInterface = list[index++]
    }
}

/** "address/prefix" of an interface address (e.g. "192.168.1.5/24"), without an IPv6 zone. */
private fun InterfaceAddress.toPrefixString(): String? {
    // The zone suffix after '%' is dropped, e.g. fe80::1%wlan0 with prefix 64 becomes fe80::1/64;
    // a null address yields null so callers can mapNotNull it.
    val host = address?.hostAddress?.substringBefore('%') ?: return null
    return "$host/$networkPrefixLength"
}
