/*
 * When the system config loads, switches the load-status view to success, marks the data as
 * loaded, publishes the config on appViewModel, then checks whether to show the legacy-OS tip.
 */
package com.network.naiyou.ui.fragment.home

import com.network.naiyou.data.model.bean.SySConfig

internal class SysConfigLoaded(
    private val fragment: HomeFragment
) : Function1<SySConfig, Unit> {
    override fun invoke(config: SySConfig) {
        fragment.loadsir.showSuccess()
        fragment.isDataLoaded = true
        fragment.appViewModel.sysconfig.value = config
        fragment.showLegacyOsTipIfNeeded()
    }
}
