package com.network.naiyou.app.util

import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.network.naiyou.app.network.TokenRenewal
import com.network.naiyou.data.model.bean.ApiResponse
import com.network.naiyou.data.model.bean.User
import com.network.naiyou.data.model.bean.UserInfoBase
import com.tencent.mmkv.MMKV

/*
 * Callers use both the property and the function forms (isLogin / isLogin(), userinfo /
 * getUserinfo(), userName / getUserName() ...). Both read and write the same keys of the "app"
 * store; the properties' JVM accessors carry other names so the two forms do not clash.
 */
object CacheUtil {

    /**
     * Returns null when the key is absent or holds the empty string that setUserInfo(null) writes.
     */
    val userinfo: UserInfoBase?
        get() {
            val mmkv = MMKV.mmkvWithID("app")
            val json = mmkv.decodeString("userinfo")
            return if (TextUtils.isEmpty(json)) {
                null
            } else
                Gson().fromJson(
                    json,
                    UserInfoBase::class.java
                )
        }

    @JvmName("userinfoOrNull")
    fun getUserinfo(): UserInfoBase? = userinfo

    var userInfo: UserInfoBase?
        get() = userinfo
        @JvmName("putUserInfo") set(value) = setUserInfo(value)

    /**
     * Null stores an empty string instead of removing the key, and the login flag always follows
     * whether a user was given.
     */
    fun setUserInfo(info: UserInfoBase?) {
        val mmkv = MMKV.mmkvWithID("app")
        if (info == null) {
            mmkv.encode("userinfo", "")
            setIsLogin(false)
        } else {
            mmkv.encode("userinfo", Gson().toJson(info))
            setIsLogin(true)

        }

    }

    /**
     * Empty names are ignored, so a stored name cannot be cleared through this setter.
     */
    fun setUserName(user: String) {
        val mmkv = MMKV.mmkvWithID("app")
        if (user.isNotEmpty()) {
            mmkv.encode("user", user)
        }
    }

    /**
     * Unlike setUserInfo(null), this leaves the login flag as it was.
     */
    fun removeUserInfo() {
        val mmkv = MMKV.mmkvWithID("app")
        mmkv.remove("userinfo")
    }

    fun getUserName(): String {
        val mmkv = MMKV.mmkvWithID("app")
        return mmkv.decodeString("user") ?: ""
    }

    var userName: String
        @JvmName("userNameValue") get() = getUserName()
        @JvmName("putUserName") set(value) = setUserName(value)

    /**
     * An empty password is ignored and the previous one stays in place.
     */
    fun setPassWord(pass: String) {
        val mmkv = MMKV.mmkvWithID("app")
        if (pass.isNotEmpty()) {
            mmkv.encode("pass", pass)

        }
    }

    fun getPassWord(): String {

        val mmkv = MMKV.mmkvWithID("app")
        return mmkv.decodeString("pass") ?: ""

    }

    var passWord: String
        @JvmName("passWordValue") get() = getPassWord()
        @JvmName("putPassWord") set(value) = setPassWord(value)

    fun isMode():Boolean{
        val mmkv = MMKV.mmkvWithID("app")
        return mmkv.decodeBool("YcConnect",false)
    }

    fun setMode(connect:Boolean){
        val mmkv = MMKV.mmkvWithID("app")
        mmkv.encode("YcConnect",connect)
    }

    fun setAtturl(url: String) {
        val mmkv = MMKV.mmkvWithID("app")
        if (url.isNotEmpty()) {
            mmkv.encode("atturl", url)
        }
    }

    fun getAtturl(): String {
        val mmkv = MMKV.mmkvWithID("app")
        return mmkv.decodeString("atturl") ?: ""
    }


    var isLogin: Boolean
        get() {
            return MMKV.mmkvWithID("app").decodeBool("login", false)
        }
        @JvmName("putIsLogin") set(value) = setIsLogin(value)
    fun setIsLogin(isLogin:Boolean):Unit{
        MMKV.mmkvWithID("app").encode("login", isLogin)
    }

    @JvmName("loginState")
    fun isLogin(): Boolean = isLogin

    /** The stored session token's JWT exp has passed (an unreadable token never counts). */
    fun isSessionExpired(): Boolean {
        val token = userinfo?.access_token ?: return false
        val expiry = TokenRenewal.expiryMillis(token) ?: return false
        return expiry <= System.currentTimeMillis()
    }

    /**
     * Stores the account status a userinfo check returned (ret, msg and the user) in the session
     * it was made with. False when the user has logged out or the session changed meanwhile.
     */
    @Synchronized
    fun updateStatus(token: String, response: ApiResponse<User?>): Boolean {
        val current = userinfo ?: return false
        if (!isLogin() || current.access_token != token) return false
        response.data?.let { current.user = it }
        current.statusRet = response.ret
        current.statusMessage = response.msg
        setUserInfo(current)
        return true
    }

    /**
     * Why the VPN may not connect, or null when it may. Not logged in, a plan that ran out (445),
     * a disabled account (446) or a failed status (0) refuse a new connection. A tunnel already
     * up or resuming ([running]) is only ended by a logout, a refused session or 446; an expired
     * session and 445/0 then leave it running (the service shows a notice).
     */
    fun connectionRestriction(running: Boolean = false): String? {
        val info = userinfo ?: return "请先登录"
        if (!isLogin()) return if (running && isSessionExpired()) null else "登录已失效，请重新登录"
        val message = info.statusMessage.orEmpty()
        return when (info.statusRet) {
            446 -> message.ifBlank { "账号已被停用，请联系客服" }
            445 -> if (running) null else message.ifBlank { "账号到期，请续费" }
            0 -> if (running) null else message.ifBlank { "账号状态异常，请联系客服" }
            else -> null
        }
    }

    /**
     * Defaults to true until setFirst has written a value.
     */
    fun isFirst(): Boolean {
        val mmkv = MMKV.mmkvWithID("app")
        return mmkv.decodeBool("first", true)
    }

    fun setFirst(first: Boolean):Boolean {
        val mmkv = MMKV.mmkvWithID("app")
        return mmkv.encode("first", first)
    }


    //    获取历史搜索记录
    val searchHistoryData: ArrayList<String>
        get() {
            val mmkv = MMKV.mmkvWithID("cache")
            val historyJson = mmkv.decodeString("history")
            return if (!TextUtils.isEmpty(historyJson)) {
                val type = object : TypeToken<ArrayList<String>>() {

                }.type
                Gson().fromJson(historyJson, type)
            } else ArrayList()
        }

//    设置历史搜索记录
    fun setSearchHistoryData(historyJson: String) {
        // Expects the list already serialized to JSON, because the getter parses it as
        // ArrayList<String>.
        val mmkv = MMKV.mmkvWithID("cache")
        mmkv.encode("history", historyJson)
    }

    /**
     * 从Delay中根据guid读取ServerAffiliationInfo
     *
     * @param guid
     * @return null表示ServerAffiliationInfo为null
     */
    fun decodeServerAffiliationInfo(guid: String): ServerAffiliationInfo? {
        val mmkv = MMKV.mmkvWithID("DelayMillis")
        // A blank guid, and a missing or blank stored entry, both yield null.
        if (guid.isBlank()) {
            return null
        }
        val result = mmkv.decodeString(guid)
        if (result.isNullOrBlank()) {
            return null
        }
        return Gson().fromJson(result, ServerAffiliationInfo::class.java)
    }
    /**
     * 通测试的guid，encode测试的延时到 Delay
     *
     * @param guid
     * @param testResult
     */
    fun encodeServerTestDelayMillis(guid: String, testResult: Long) {
        val mmkv = MMKV.mmkvWithID("DelayMillis")
        if (guid.isBlank()) {
            return
        }
        // Read-modify-write keeps the other fields of an existing record, and a missing record
        // starts from defaults.
        val aff = decodeServerAffiliationInfo(guid) ?: ServerAffiliationInfo()
        aff.testDelayMillis = testResult
        mmkv.encode(guid, Gson().toJson(aff))
    }

    /**
     * 清除测试过的延时
     *
     */
    fun clearAllTestDelayResults() {
        val mmkv = MMKV.mmkvWithID("DelayMillis")
        // Zeroes the delay instead of deleting the key, so other stored fields survive. Entries
        // that decode to null are skipped.
        mmkv.allKeys()?.forEach { key ->
            val aff = decodeServerAffiliationInfo(key)
            if (aff != null) {
                aff.testDelayMillis = 0
                mmkv.encode(key, Gson().toJson(aff))
            }
        }
    }

}
