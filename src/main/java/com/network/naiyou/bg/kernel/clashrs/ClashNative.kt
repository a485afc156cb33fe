package com.network.naiyou.bg.kernel.clashrs

import android.net.VpnService

/**
 * JNI bridge to the clash kernel. Loads two libs: libclash.so and
 * libclashjni.so.
 */
object ClashNative {

    @Volatile
    private var loaded = false

    /**
     * Synchronized so only one thread runs the loads at a time.
     */
    @Synchronized
    fun ensureLoaded() {
        if (loaded) return
        // clash is loaded before clashjni. The flag is set only after both calls return, so if
        // either load throws, a later call retries both.
        System.loadLibrary("clash")
        System.loadLibrary("clashjni")
        loaded = true
    }

    external fun nativeStart(
        config: String,
        logFile: String,
        cwd: String,
        tunFd: Int,
    ): String

    external fun nativeSetProtect(vpn: VpnService?)

    /** Release any VpnService reference held by the bridge. */
    external fun nativeClearProtect()

    external fun nativeStop(): Boolean

    /** Get current Clash mode. */
    external fun nativeGetMode(): String

    /** Set Clash mode. */
    external fun nativeSetMode(mode: String): String

    external fun nativeTrafficNow(): LongArray

    external fun nativeTrafficTotal(): LongArray

    external fun nativeGetProxies(): String

    external fun nativeSelectProxy(group: String, proxy: String): String

    external fun nativeReloadConfigStr(yaml: String): String
}
