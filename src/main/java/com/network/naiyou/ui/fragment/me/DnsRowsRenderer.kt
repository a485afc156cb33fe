/*
 * Draws the DNS section. It first adds three editable fields for servers, encrypted upstream and
 * bootstrap, each paired with a validator and a function that builds the updated routing. It then
 * adds IPv6 and sniffing switches whose values come from the snapshot.
 */
package com.network.naiyou.ui.fragment.me

import com.network.naiyou.bg.kernel.velo.DnsRouting
import com.network.naiyou.bg.kernel.velo.VeloSettings

internal class DnsRowsRenderer(
    private val dns: DnsRouting,
    private val fragment: VeloSettingsFragment,
    private val snapshot: VeloSettings.Snapshot,
) : () -> Unit {
    override fun invoke() {
        fragment.renderDnsField("DNS 服务器", dns.servers, DnsServersCheck(VeloSettings), { dns.copy(servers = it) })
        fragment.renderDnsField(
            "加密 DNS（DoH）", dns.encrypted, DnsUpstreamValidator, DnsUpstreamUpdate(dns),
        )
        fragment.renderDnsField("引导 DNS", dns.bootstrap, IpCheck(VeloSettings), BootstrapUpdate(dns))
        fragment.switchRow("解析 IPv6", null, "velo_enable_ipv6", snapshot.enableIpv6)
        fragment.switchRow("域名嗅探", null, "velo_sniff", snapshot.sniff)
    }
}
