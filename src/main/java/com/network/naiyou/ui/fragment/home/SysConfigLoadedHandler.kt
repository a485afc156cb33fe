/*
 * Handles a loaded system config: shows loadsir's success view, marks the fragment's data as
 * loaded and publishes the config through appViewModel.sysconfig.
 */
package com.network.naiyou.ui.fragment.home

import com.network.naiyou.data.model.bean.SySConfig

// System config success handler
class SysConfigLoadedHandler(private val fragment: HomeFragment) : (SySConfig) -> Unit {
    override fun invoke(data: SySConfig) {
        fragment.loadsir.showSuccess()
        fragment.isDataLoaded = true

        fragment.appViewModel.sysconfig.value = data
    }
}
