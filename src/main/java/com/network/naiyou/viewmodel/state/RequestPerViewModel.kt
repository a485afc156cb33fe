/*
 * Empty view model that adds no state beyond BaseViewModel.
 */
package com.network.naiyou.viewmodel.state

import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel

class RequestPerViewModel : BaseViewModel() {

}
