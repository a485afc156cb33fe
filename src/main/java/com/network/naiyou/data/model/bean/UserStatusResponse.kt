/*
 * Holds a user status reply as a return code, message and user, each possibly null.
 */
package com.network.naiyou.data.model.bean

data class UserStatusResponse(
    val ret: Int?,            // 返回码
    val msg: String?,         // 返回消息
    val data: User?           // 用户数据
)
