/*
 * Wraps VeloSettings.checkMaxConnections as a (String) -> String? validator and passes its result
 * through unchanged.
 */
package com.network.naiyou.ui.fragment.me

import com.network.naiyou.bg.kernel.velo.VeloSettings

/** 最大连接数校验。 */
class MaxConnectionsCheck(private val settings: VeloSettings) : (String) -> String? {
    override fun invoke(value: String): String? = settings.checkMaxConnections(value)
}
