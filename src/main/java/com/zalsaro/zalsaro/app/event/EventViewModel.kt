/*
 * Holds shared observable state with no methods of its own, so every value is set on one of these
 * UnPeekLiveData fields and read by whatever observes it.
 */
package com.zalsaro.zalsaro.app.event

import com.network.naiyou.app.util.Listping
import com.network.naiyou.app.util.ServerDelayMillis
import com.network.naiyou.data.model.bean.Node
import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel
import me.hgj.jetpackmvvm.callback.livedata.UnPeekLiveData

class EventViewModel : BaseViewModel() {

    /**
     * These fields are var, so assigning a new UnPeekLiveData swaps the object, and observers
     * already attached to the old one would miss values posted to the new one.
     */
    var queKey: UnPeekLiveData<String> = UnPeekLiveData()
    var historyqueKey: UnPeekLiveData<String> = UnPeekLiveData()
    var isSearch: UnPeekLiveData<Boolean> = UnPeekLiveData()
    var starttime: UnPeekLiveData<Boolean> = UnPeekLiveData()
    var startvpn: UnPeekLiveData<Boolean> = UnPeekLiveData()
    var islogin: UnPeekLiveData<Boolean> = UnPeekLiveData()
    var getIp: UnPeekLiveData<String> = UnPeekLiveData()
    var connect_status: UnPeekLiveData<String> = UnPeekLiveData()
    var appnode: UnPeekLiveData<Node> = UnPeekLiveData()
    var ping_list: UnPeekLiveData<Listping> = UnPeekLiveData()

    var isPing: UnPeekLiveData<Boolean> = UnPeekLiveData()
    var isPing_Status: UnPeekLiveData<Boolean> = UnPeekLiveData()
    var isPing_title: UnPeekLiveData<Boolean> = UnPeekLiveData()
    /**
     * These two are val, so observers and posters always share one instance.
     */
    val updateListAction: UnPeekLiveData<ServerDelayMillis> = UnPeekLiveData()
    val updateListMillisAction: UnPeekLiveData<String> = UnPeekLiveData()
}
