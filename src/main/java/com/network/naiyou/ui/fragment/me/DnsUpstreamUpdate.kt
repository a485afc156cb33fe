/*
 * Maps entered text onto the encrypted field of the captured DnsRouting and returns the resulting
 * copy.
 */
package com.network.naiyou.ui.fragment.me

import com.network.naiyou.bg.kernel.velo.DnsRouting

/** 用输入替换上游地址，其余字段原样保留。 */
class DnsUpstreamUpdate(private val dns: DnsRouting) : (String) -> DnsRouting {
    override fun invoke(it: String): DnsRouting = dns.copy(encrypted = it)
}
