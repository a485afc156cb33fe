/*
 * Keeps app-wide state: LiveData for a running flag and a test result pair, and a lazily opened
 * MMKV store that initGlobalData fills with defaults.
 */
package com.network.naiyou.viewmodel.state

import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.network.naiyou.app.dto.ERoutingMode
import com.tencent.mmkv.MMKV
import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel

class MainViewModel : BaseViewModel() {
    /**
     * Multi-process mode lets other processes opening the same ID share these settings.
     */
    private val settingsStorage by lazy { MMKV.mmkvWithID("SETTING", MMKV.MULTI_PROCESS_MODE) }
    val isRunning by lazy { MutableLiveData<Boolean>() }
    val testResult by lazy { MutableLiveData<Pair<String,Long>>() }
    /**
     * 初始化全局数据
     */
    fun initGlobalData(){
        settingsStorage?.encode("pref_mode","VPN")
        // Keeps a stored routing mode if one exists, otherwise writes BYPASS_LAN_MAINLAND's value.
        settingsStorage?.encode("pref_routing_mode", settingsStorage?.decodeString("pref_routing_mode")?:ERoutingMode.BYPASS_LAN_MAINLAND.value)
        settingsStorage?.encode("pref_local_dns_enabled",true)
        settingsStorage?.encode("pref_fake_dns_enabled",true)
        settingsStorage?.encode("pref_routing_domain_strategy","IPIfNonMatch")
        settingsStorage?.encode("pref_speed_enabled",true)
        settingsStorage?.encode("pref_sniffing_enabled",true)
        // Set only when absent so a stored level survives; the other keys are overwritten on each
        // call.
        if (settingsStorage?.containsKey("pref_core_loglevel") != true){
            settingsStorage?.encode("pref_core_loglevel","warning")
        }
        Log.d("MainViewModel", "initGlobalData: PREF_SPEED_ENABLED set to ${settingsStorage?.decodeBool("pref_speed_enabled") ?: false}")
    }
}
