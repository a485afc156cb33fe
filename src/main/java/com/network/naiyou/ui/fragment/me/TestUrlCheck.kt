package com.network.naiyou.ui.fragment.me

import com.network.naiyou.bg.kernel.velo.VeloSettings

/** HTTP URL 校验。 */
class TestUrlCheck(private val settings: VeloSettings) : (String) -> String? {
    /**
     * Pure delegation to settings, the same check InternetTestUrlCheck makes.
     */
    override fun invoke(url: String): String? = settings.checkHttpUrl(url)
}
