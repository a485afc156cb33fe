/*
 * Adapts a server reply of ret, msg and data to the network library's BaseResponse contract.
 */
package com.network.naiyou.data.model.bean

import me.hgj.jetpackmvvm.network.BaseResponse

data class ApiResponse<out T>(val ret: Int, val msg: String, val data: T) : BaseResponse<T>() {
    /**
     * Success only when ret is exactly 1; every other code counts as failure.
     */
    override fun isSucces() = ret == 1
    override fun getResponseCode() = ret
    override fun getResponseData() = data

    override fun getResponseMsg() = msg
}
