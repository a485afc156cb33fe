/*
 * Adapts VeloSettings.checkDnsServers into a (String) -> String? function and passes its result, a
 * message or null, through unchanged.
 */
package com.network.naiyou.ui.fragment.me

import com.network.naiyou.bg.kernel.velo.VeloSettings

/** DNS 服务器校验。 */
class DnsServersCheck(private val settings: VeloSettings) : (String) -> String? {
    override fun invoke(value: String): String? = settings.checkDnsServers(value)
}
