/*
 * Keeps kernel debug settings in the multi-process MMKV store "SETTING". Each property reads or
 * writes that store directly, with no cache, and falls back to a default when its key is missing.
 */
package com.network.naiyou.bg.kernel.clashrs

import com.tencent.mmkv.MMKV

object KernelDebugConfig {
    /**
     * The store opens on first access, so MMKV must already be initialized by then.
     */
    private val mmkv by lazy { MMKV.mmkvWithID("SETTING", MMKV.MULTI_PROCESS_MODE) }

    private const val KEY_STACK = "dbg_tun_stack"
    private const val KEY_DNS_HIJACK = "dbg_dns_hijack"
    private const val KEY_FAKE_IP_RANGE = "dbg_fake_ip_range"
    private const val KEY_DOH_DNS = "dbg_doh_dns"

    const val DEF_STACK = "gvisor"
    const val DEF_FAKE_IP_RANGE = "198.18.0.1/16"

    val STACK_OPTIONS = listOf("gvisor", "mixed", "system")

    /**
     * If decodeString returns null, DEF_STACK is used instead.
     */
    var stack: String
        get() = mmkv.decodeString(KEY_STACK, DEF_STACK) ?: DEF_STACK
        set(v) { mmkv.encode(KEY_STACK, v) }

    /**
     * A missing key reads as true, which dohDns also does.
     */
    var dnsHijack: Boolean
        get() = mmkv.decodeBool(KEY_DNS_HIJACK, true)
        set(v) { mmkv.encode(KEY_DNS_HIJACK, v) }

    var fakeIpRange: String
        get() = mmkv.decodeString(KEY_FAKE_IP_RANGE, DEF_FAKE_IP_RANGE) ?: DEF_FAKE_IP_RANGE
        set(v) { mmkv.encode(KEY_FAKE_IP_RANGE, v) }

    var dohDns: Boolean
        get() = mmkv.decodeBool(KEY_DOH_DNS, true)
        set(v) { mmkv.encode(KEY_DOH_DNS, v) }
}
