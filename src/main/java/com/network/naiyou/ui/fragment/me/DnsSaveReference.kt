/*
 * Exposes fragment.saveDns as a function value and returns its Boolean result.
 */
package com.network.naiyou.ui.fragment.me

import com.network.naiyou.bg.kernel.velo.DnsRouting

internal class DnsSaveReference(private val fragment: VeloSettingsFragment) : (DnsRouting) -> Boolean {
    override fun invoke(value: DnsRouting) = fragment.saveDns(value)
}
