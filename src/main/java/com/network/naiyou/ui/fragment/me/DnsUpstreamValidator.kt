/*
 * Validator that returns null when the input passes and a message otherwise, and blank input
 * counts as passing.
 */
package com.network.naiyou.ui.fragment.me

import com.network.naiyou.bg.kernel.velo.DnsRouting

/** 上游校验：非空时须为有效的 HTTPS 上游。 */
object DnsUpstreamValidator : (String) -> String? {
    override fun invoke(it: String): String? =
        if (it.isBlank() || DnsRouting.validUpstreams(it, true)) null else "请填写 HTTPS 地址"
}
