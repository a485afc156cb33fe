package com.network.naiyou.ui.fragment.home

import com.network.naiyou.data.model.bean.SysConfig

internal class SysConfigLoaded(
    private val fragment: HomeFragment
) : Function1<SysConfig, Unit> {
    override fun invoke(config: SysConfig) {
        fragment.loadsir.showSuccess()
        // Set before publishing the config, so observers run by that value see it set.
        fragment.isDataLoaded = true
        fragment.appViewModel.sysconfig.value = config
        fragment.showLegacyOsTipIfNeeded()
    }
}
