/*
 * Sends the login call and exposes its ResultState through loginResult.
 */
package com.network.naiyou.viewmodel.request

import androidx.lifecycle.MutableLiveData

import com.network.naiyou.app.network.getApiService
import com.network.naiyou.app.util.CacheUtil
import com.network.naiyou.data.model.bean.UserInfoBase

import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel
import me.hgj.jetpackmvvm.ext.request
import me.hgj.jetpackmvvm.state.ResultState

class RequestLoginViewModel : BaseViewModel() {
    var loginResult = MutableLiveData<ResultState<UserInfoBase>>()
    fun loginReq(username: String, password: String) {
        // The name and password are cached before the request is sent, so they are stored even if
        // the login fails.
        CacheUtil.setUserName(username)
        CacheUtil.setPassWord(password)
        request({ getApiService().login(username, password) }, loginResult, true)
    }
}
