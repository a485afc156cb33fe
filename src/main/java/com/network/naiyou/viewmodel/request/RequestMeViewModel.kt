/*
 * Fetches the current user and logs out; each method hands its API call to the base request
 * helper, which posts a ResultState to the matching LiveData for observers.
 */
package com.network.naiyou.viewmodel.request

import androidx.lifecycle.MutableLiveData
import com.network.naiyou.app.network.apiService
import com.network.naiyou.data.model.bean.User
import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel
import me.hgj.jetpackmvvm.ext.request
import me.hgj.jetpackmvvm.state.ResultState

class RequestMeViewModel : BaseViewModel() {
    var userResult = MutableLiveData<ResultState<User>>()
    var logoutResult = MutableLiveData<ResultState<String>>()


    fun getuserinfo() {
        request({ apiService.getuserinfo() }, userResult)
    }

    fun loginout() {
        // The true flag and message make the helper show a loading dialog while the logout call
        // runs.
        request(
            { apiService.logout() },
            logoutResult,true,"正在退出中...."
        )
    }

    /**
     * Same logout call without the dialog; both post to logoutResult, so observers can't tell
     * which ran.
     */
    fun logout(){
        request(
            { apiService.logout() },
            logoutResult
        )
    }


}
