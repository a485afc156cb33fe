/*
 * Holds one LiveData per home-screen API call: app update, node authorization and system config.
 * Each method wraps a call in the framework's request helper, which posts the ResultState to the
 * matching LiveData for the screen to observe.
 */
package com.network.naiyou.viewmodel.request

import androidx.lifecycle.MutableLiveData

import com.network.naiyou.app.network.getApiService
import com.network.naiyou.data.model.bean.AppUpdateInfo
import com.network.naiyou.data.model.bean.Node
import com.network.naiyou.data.model.bean.SySConfig

import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel
import me.hgj.jetpackmvvm.ext.request
import me.hgj.jetpackmvvm.state.ResultState

class RequestHomeViewModel : BaseViewModel() {
    var appupdateResult = MutableLiveData<ResultState<AppUpdateInfo>>()
    var authnodeResult = MutableLiveData<ResultState<Node>>()
    var sysconfigResult = MutableLiveData<ResultState<SySConfig>>()

    fun getAppUpdate(appversion: String) {
        // The first argument to getversion is a fixed string, and only the app version comes from
        // the caller.
        request({ getApiService().getversion("ansingbox", appversion) }, appupdateResult, false)
    }

    fun getSysConfig(email: String, pwd: String) {
        request({ getApiService().getconfig(email, pwd) }, sysconfigResult, false)
    }

    fun auth() {
        request({ getApiService().authUser() }, authnodeResult, false)
    }
}
