/*
 * Keeps a cache of test configurations built from nodes and runs latency tests over it. TCP pings
 * run on a private IO scope, and real pings are handed to a separate test service as messages.
 * Each TCP result is stored through MmkvManager under the config's remarks. The cache index of
 * that entry is then posted to updateListAction, where -1 means the whole list should be redrawn.
 * testAllTcping only reaches nodes that setTestConfig has already placed in serversCache.
 */
package com.network.naiyou.viewmodel.state

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.network.naiyou.app.App
import com.network.naiyou.app.dto.ServersCache
import com.network.naiyou.app.network.stateCallback.ListDataUiState
import com.network.naiyou.app.util.AngConfigManager
import com.network.naiyou.app.util.MessageUtil
import com.network.naiyou.app.util.MmkvManager
import com.network.naiyou.app.util.ServerDelayMillis
import com.network.naiyou.app.util.SingBoxConfigUtil
import com.network.naiyou.app.util.SpeedtestUtil
import com.network.naiyou.data.model.bean.Node
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel

class NodeViewModel : BaseViewModel() {
    private val mainStorage by lazy { MMKV.mmkvWithID("MAIN",MMKV.MULTI_PROCESS_MODE) }
    var serverList = MmkvManager.decodeTestServerList()
    /**
     * A scope of its own, not viewModelScope, so a new TCP run or onCleared can cancel pending
     * pings without touching other work.
     */
    private val tcpingTestScope by lazy { CoroutineScope(Dispatchers.IO) }
    var serversCache = mutableListOf<ServersCache>()
    /**
     * Carries either a cache index to refresh or -1 for the whole list.
     */
    val updateListAction by lazy { MutableLiveData<Int>() }
    val isRequest by lazy { MutableLiveData<Int>() }
    var serverNodeDataState = MutableLiveData<ListDataUiState<Node>>()
    val  isTestPing by lazy { MutableLiveData<Boolean>() }
    override fun onCleared() {
        tcpingTestScope.coroutineContext[Job]?.cancelChildren()
        SpeedtestUtil.closeAllTcpSockets()
        super.onCleared()
    }
    fun setTestConfig(nodes: ArrayList<Node>) {
        // Cleared at once, so getPosition returns -1 until the background fill replaces the list.
        serversCache.clear()
        MmkvManager.removeTestServerConfig()
        // The cache is filled off the main thread into a list of its own, which replaces it on the
        // main thread with isRequest set to 1 after every node is processed; nodes whose
        // testConfig is null are skipped.
        viewModelScope.launch(Dispatchers.Default) {
            val filled = mutableListOf<ServersCache>()
            nodes.forEach { node ->
                val config = AngConfigManager.testConfig(node)

                if (config != null) {
                filled.add(ServersCache(config.remarks, config))
            }
            }
            launch(Dispatchers.Main) {
                // The list is swapped whole, not appended to, so main-thread readers never see a
                // half-filled cache.
                serversCache = filled
                isRequest.value = 1
            }
        }
    }

    fun clearServersCache(){
        serversCache.clear()
    }
    fun reloadServerList() {
        serverList = MmkvManager.decodeServerList()
        updateListAction.value = -1
    }

    fun setServerRealPingMs(serverDelay: ServerDelayMillis) {
        MmkvManager.encodeServerTestDelayMillis(serverDelay.guid, serverDelay.delayMillis)
        // If the guid is not in serversCache, -1 is posted, which asks for a full refresh.
        updateListAction.value = getPosition(serverDelay.guid)
    }
    fun testAllTcping() {
        // Cancelling the previous run first keeps its late results from overwriting the delays of
        // this run.
        tcpingTestScope.coroutineContext[Job]?.cancelChildren()
        SpeedtestUtil.closeAllTcpSockets()
        MmkvManager.clearAllTestDelayResults()
        updateListAction.value = -1
        serversCache.forEach {
            // The remarks act as the key for both storage and getPosition.
            val guid = it.config.remarks
            val outbound = it.config.proxyOutbound ?: return@forEach
            val serverAddress = outbound.serverAddress
            val serverPort = outbound.serverPort
            // A node without an address or port gets no task and keeps no stored result after the
            // clear above.
            if (serverAddress == null || serverPort == null) return@forEach
            tcpingTestScope.launch {
                val testResult = SpeedtestUtil.tcping(serverAddress, serverPort)
                // LiveData.value must be set on the main thread, so each result is posted back
                // there.
                launch(Dispatchers.Main) {
                    MmkvManager.encodeServerTestDelayMillis(guid, testResult)
                    updateListAction.value = getPosition(guid)
                }
            }
        }
    }
    fun testAllRealPing() {
        // 72 cancels running measurements, 7 queues a measurement task
        MessageUtil.sendMsg2TestService(App.instance, 72, "")
        MmkvManager.clearAllTestDelayResults()
        updateListAction.value = -1
        isTestPing.value=false
        // This reads the stored test server list, not serversCache, so it works even while the
        // cache is empty.
        val serversCopy = MmkvManager.decodeTestServerList()
        viewModelScope.launch(Dispatchers.Default) {
            serversCopy.forEach { guid ->
                val result = SingBoxConfigUtil.getSingBoxTestConfig(App.instance, guid)
                // Configs whose status is false are dropped silently and get no measurement.
                if (result.status) {
                    MessageUtil.sendMsg2TestService(App.instance, 7,Pair(guid,result.content))
                }
            }
        }
    }

    fun getPosition(guid: String): Int {
        serversCache.forEachIndexed { index, it ->
            if (it.config.remarks == guid)
                // The first match wins, so duplicate remarks all map to the lowest index.
                return index
        }
        return -1
    }
    fun getRealPingPosition(guid: String): Int {
        serversCache.forEachIndexed { index, it ->
            if (it.guid == guid)
                return index
        }
        return -1
    }



}
