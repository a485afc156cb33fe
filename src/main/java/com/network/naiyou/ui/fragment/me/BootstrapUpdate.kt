/*
 * Returns a copy of the held DNS routing with only bootstrap replaced by the input string.
 */
package com.network.naiyou.ui.fragment.me

import com.network.naiyou.bg.kernel.velo.DnsRouting

internal class BootstrapUpdate(private val dns: DnsRouting) : (String) -> DnsRouting {
    override fun invoke(value: String) = dns.copy(bootstrap = value)
}
