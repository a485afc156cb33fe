package com.network.naiyou.viewmodel.state

import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel

/**
 * ProxyGroupFragment keeps its group state in the fragment itself, so this adds nothing beyond
 * BaseViewModel.
 */
class ProxyGroupViewModel : BaseViewModel() {

}
