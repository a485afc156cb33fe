/*
 * Registers an account: reg caches the username and password in CacheUtil, then sends the request
 * and lets the library's request helper publish the outcome to regResult.
 */
package com.network.naiyou.viewmodel.request

import androidx.lifecycle.MutableLiveData
import com.network.naiyou.app.network.apiService
import com.network.naiyou.app.util.CacheUtil
import com.network.naiyou.data.model.bean.UserInfoBase
import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel
import me.hgj.jetpackmvvm.ext.request
import me.hgj.jetpackmvvm.state.ResultState

class RequestRegViewModel : BaseViewModel() {


    //注册结果
    var regResult: MutableLiveData<ResultState<UserInfoBase>> = MutableLiveData()

    fun reg(name: String, username: String, password: String) {
        // These values are stored before the call completes, so they remain cached even if
        // registration fails.
        CacheUtil.userName = username
        CacheUtil.passWord = password
        request({ apiService.reg(name, username, password) }, regResult, true)
    }
}
