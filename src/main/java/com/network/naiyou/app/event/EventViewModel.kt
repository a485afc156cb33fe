/*
 * Gathers event channels for search keys, login, VPN start, connection status, the selected node,
 * ping results and server delay updates as UnPeekLiveData fields with no logic of its own, so
 * producers and observers meet only through these holders.
 */
package com.network.naiyou.app.event

import com.network.naiyou.app.util.Listping
import com.network.naiyou.app.util.ServerDelayMillis
import com.network.naiyou.data.model.bean.Node
import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel
import me.hgj.jetpackmvvm.callback.livedata.UnPeekLiveData

class EventViewModel : BaseViewModel() {


    var queKey : UnPeekLiveData<String> = UnPeekLiveData<String>()
    var historyqueKey : UnPeekLiveData<String> = UnPeekLiveData<String>()
    var isSearch : UnPeekLiveData<Boolean> = UnPeekLiveData<Boolean>()
    var starttime : UnPeekLiveData<Boolean> = UnPeekLiveData<Boolean>()
    var startvpn : UnPeekLiveData<Boolean> = UnPeekLiveData<Boolean>()
    var islogin : UnPeekLiveData<Boolean> = UnPeekLiveData<Boolean>()
    var getIp : UnPeekLiveData<String> = UnPeekLiveData<String>()
    var connect_status : UnPeekLiveData<String> = UnPeekLiveData<String>()

    /**
     * Typed Node?, so a null value can be posted and observers must handle it.
     */
    var appnode : UnPeekLiveData<Node?> = UnPeekLiveData<Node?>()


    var ping_list: UnPeekLiveData<Listping?> = UnPeekLiveData<Listping?>()
    var isPing : UnPeekLiveData<Boolean> = UnPeekLiveData<Boolean>()

    var isPing_Status : UnPeekLiveData<Boolean> = UnPeekLiveData<Boolean>()



    var isPing_title : UnPeekLiveData<Boolean> = UnPeekLiveData<Boolean>()

    /**
     * Declared val, unlike the var fields above, so these two holders cannot be replaced under
     * registered observers.
     */
    val updateListAction = UnPeekLiveData<ServerDelayMillis>()
    val updateListMillisAction = UnPeekLiveData<String>()
}
