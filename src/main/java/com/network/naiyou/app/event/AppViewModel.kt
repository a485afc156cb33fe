/*
 * Holds app-wide observable state (user info, system config, an Int color and an Int animation
 * value) in UnPeekLiveData holders; each is a var, so reassigning one detaches observers of the
 * old holder.
 */
package com.network.naiyou.app.event

import com.network.naiyou.data.model.bean.SySConfig
import com.network.naiyou.data.model.bean.UserInfoBase
import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel
import me.hgj.jetpackmvvm.callback.livedata.UnPeekLiveData

class AppViewModel : BaseViewModel() {

    var userinfo : UnPeekLiveData<UserInfoBase> = UnPeekLiveData<UserInfoBase>()
    var sysconfig : UnPeekLiveData<SySConfig> = UnPeekLiveData<SySConfig>()

    var appColor : UnPeekLiveData<Int> = UnPeekLiveData<Int>()
    var appAnimation : UnPeekLiveData<Int> = UnPeekLiveData<Int>()
}
