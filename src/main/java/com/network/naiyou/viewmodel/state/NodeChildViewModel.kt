/*
 * Declares an empty view model; all behavior comes from BaseViewModel.
 */
package com.network.naiyou.viewmodel.state

import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel

class NodeChildViewModel :BaseViewModel() {

}
