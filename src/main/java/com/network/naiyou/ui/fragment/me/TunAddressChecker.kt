/*
 * Passes the input to settings.checkTunAddress and returns its nullable result unchanged.
 */
package com.network.naiyou.ui.fragment.me

import com.network.naiyou.bg.kernel.velo.VeloSettings

internal class TunAddressChecker(private val settings: VeloSettings) : (String) -> String? {
    override fun invoke(value: String) = settings.checkTunAddress(value)
}
