package com.network.naiyou.app.util

import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.network.naiyou.data.model.bean.UserInfoBase
import com.tencent.mmkv.MMKV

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

    /**
     * Null stores an empty string instead of removing the key, and the login flag always follows
     * whether a user was given.
     */
    fun setUserInfo(loginfino: UserInfoBase?) {
        val mmkv = MMKV.mmkvWithID("app")
        if (loginfino == null) {
            mmkv.encode("userinfo", "")
            setIsLogin(false)
        } else {
            mmkv.encode("userinfo", Gson().toJson(loginfino))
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
    fun RemoveUserInfo() {
        val mmkv = MMKV.mmkvWithID("app")
        mmkv.remove("userinfo")
    }

    fun getUserName(): String {
        val mmkv = MMKV.mmkvWithID("app")
        return mmkv.decodeString("user") ?: ""
    }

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

    fun isMode():Boolean{
        val mmkv = MMKV.mmkvWithID("app")
        return mmkv.decodeBool("YcConnect",false)
    }

    fun setMode(connect:Boolean){
        val mmkv = MMKV.mmkvWithID("app")
        mmkv.encode("YcConnect",connect)
    }

    fun setAtturl(user: String) {
        val mmkv = MMKV.mmkvWithID("app")
        if (user.isNotEmpty()) {
            mmkv.encode("atturl", user)
        }
    }

    fun getAtturl(): String {
        val mmkv = MMKV.mmkvWithID("app")
        return mmkv.decodeString("atturl") ?: ""
    }


    val isLogin: Boolean
        get() {
            return MMKV.mmkvWithID("app").decodeBool("login", false)
        }
    fun setIsLogin(isLogin:Boolean):Unit{
        MMKV.mmkvWithID("app").encode("login", isLogin)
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
            val searchResponseStr = mmkv.decodeString("history")
            return if (!TextUtils.isEmpty(searchResponseStr)) {
                val token = object : TypeToken<ArrayList<String>>() {

                }.type
                Gson().fromJson(searchResponseStr, token)
            } else ArrayList()
        }

//    设置历史搜索记录
    fun setSearchHistoryData(searchResponseStr: String) {
        // Expects the list already serialized to JSON, because the getter parses it as
        // ArrayList<String>.
        val mmkv = MMKV.mmkvWithID("cache")
        mmkv.encode("history", searchResponseStr)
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
        val result = mmkv?.decodeString(guid)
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
        mmkv?.encode(guid, Gson().toJson(aff))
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
                mmkv?.encode(key, Gson().toJson(aff))
            }
        }
    }

}
