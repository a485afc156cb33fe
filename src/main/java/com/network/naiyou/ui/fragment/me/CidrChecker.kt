/*
 * Hands the input string to the settings' checkCidr6 and returns its nullable message unchanged.
 */
package com.network.naiyou.ui.fragment.me

import com.network.naiyou.bg.kernel.velo.VeloSettings

internal class CidrChecker(private val settings: VeloSettings) : (String) -> String? {
    override fun invoke(value: String) = settings.checkCidr6(value)
}
