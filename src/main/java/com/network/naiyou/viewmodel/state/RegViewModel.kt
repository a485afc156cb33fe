/*
 * Holds registration form input: mail, sr_mail and name as StringLiveData, and both password
 * fields as StringObservableField.
 */
package com.network.naiyou.viewmodel.state

import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel
import me.hgj.jetpackmvvm.callback.databind.StringObservableField
import me.hgj.jetpackmvvm.callback.livedata.StringLiveData

class RegViewModel : BaseViewModel() {
    var mail = StringLiveData()
    var sr_mail =StringLiveData()
    var name = StringLiveData()
    /**
     * The password fields use observable fields, not LiveData.
     */
    var password = StringObservableField()
    var sr_password = StringObservableField()
}
