/*
 * Runs two startup requests, each writing its ResultState to its own LiveData so the two can
 * proceed independently. getSysConfig fetches the system configuration from apiService using an
 * email and password. getAppUpdate asks apiUpdateService for update info for a given app version.
 */
package com.network.naiyou.viewmodel.request

import androidx.lifecycle.MutableLiveData
import com.network.naiyou.app.network.apiService
import com.network.naiyou.app.network.apiUpdateService
import com.network.naiyou.data.model.bean.AppUpdateInfo
import com.network.naiyou.data.model.bean.SySConfig
import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel
import me.hgj.jetpackmvvm.ext.request
import me.hgj.jetpackmvvm.state.ResultState

class RequestWelcomeViewModel : BaseViewModel() {
    // 系统配置结果
    var sysconfigResult: MutableLiveData<ResultState<SySConfig>> = MutableLiveData()
    // API Update检查的应用更新结果
    var appupdateResult: MutableLiveData<ResultState<AppUpdateInfo>> = MutableLiveData()

    fun getSysConfig(email: String, pwd: String) {
        request({ apiService.getconfig(email, pwd) }, sysconfigResult, false)
    }

    fun getAppUpdate(appversion: String) {
        // The first argument is the same fixed identifier on every check, and only the version
        // changes between calls.
        request({ apiUpdateService.getversion("ansingbox", appversion) }, appupdateResult, false)
    }
}
