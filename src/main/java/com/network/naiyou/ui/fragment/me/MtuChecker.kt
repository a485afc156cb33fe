/*
 * Forwards the input to settings.checkMtu and returns its nullable message as is.
 */
package com.network.naiyou.ui.fragment.me

import com.network.naiyou.bg.kernel.velo.VeloSettings

internal class MtuChecker(private val settings: VeloSettings) : (String) -> String? {
    override fun invoke(value: String) = settings.checkMtu(value)
}
