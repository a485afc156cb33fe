package com.network.naiyou.data.model.bean

/**
 * Reassigning a var such as user changes equals() and hashCode() for this instance.
 * statusRet/statusMessage are the app's own: the ret and msg of the latest userinfo check
 * (null until one was stored; see CacheUtil.updateStatus).
 */
data class UserInfoBase(val access_token: String, val token_type: String, val expires_in: Int,
                        var user: User, var tutorial: String, var swoftdownload: String,
                        val user_login_url: String, var affurl: String, val user_ticket: String,
                        var statusRet: Int? = null, var statusMessage: String? = null)
