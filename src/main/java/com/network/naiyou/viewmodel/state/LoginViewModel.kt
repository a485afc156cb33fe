/*
 * Holds mail as LiveData and password as an observable string field; neither is given an initial
 * value here.
 */
package com.network.naiyou.viewmodel.state

import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel
import me.hgj.jetpackmvvm.callback.databind.StringObservableField
import me.hgj.jetpackmvvm.callback.livedata.StringLiveData

class LoginViewModel : BaseViewModel() {
    var mail=StringLiveData()
    var password=StringObservableField()
}
