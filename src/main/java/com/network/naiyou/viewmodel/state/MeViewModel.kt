/*
 * Holds seven LiveData strings for observers and one observable field, mode_title, seeded with
 * default text; no logic runs here.
 */
package com.network.naiyou.viewmodel.state

import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel
import me.hgj.jetpackmvvm.callback.databind.StringObservableField
import me.hgj.jetpackmvvm.callback.livedata.StringLiveData

class MeViewModel : BaseViewModel() {
    var username=StringLiveData()
    var extime=StringLiveData()
    var unusedTraffic=StringLiveData()
    var reTraffic=StringLiveData()
    var user_login_url=StringLiveData()
    var affurl=StringLiveData()
    var user_ticket=StringLiveData()


    /**
     * This default differs from HomeViewModel's mode_title default.
     */
    var mode_title=StringObservableField("智能路由(绕行国内地址和局域网)")
}
