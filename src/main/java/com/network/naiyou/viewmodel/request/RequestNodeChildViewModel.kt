/*
 * Loads the node list and measures TCP latency to each node. getNode publishes a ListDataUiState
 * to serverNodeDataState. testAllTcping runs one tcping per node in serversCache on an IO scope,
 * and getNode does not fill that cache. Each result is posted on the main thread to
 * updateListAction as a list position.
 */
package com.network.naiyou.viewmodel.request

import androidx.lifecycle.MutableLiveData
import com.network.naiyou.app.network.apiService
import com.network.naiyou.app.network.stateCallback.ListDataUiState
import com.network.naiyou.app.util.CacheUtil
import com.network.naiyou.app.util.SpeedtestUtil
import com.network.naiyou.data.model.bean.Node
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel
import me.hgj.jetpackmvvm.ext.request

class RequestNodeChildViewModel : BaseViewModel() {

    /**
     * Separate from viewModelScope, so its jobs stop only through the explicit cancelChildren
     * calls.
     */
    private val tcpingTestScope by lazy { CoroutineScope(Dispatchers.IO) }

    var pageNo = 1

    var serversCache: MutableList<Node> = ArrayList()

    val updateListAction by lazy { MutableLiveData<Int>() }
    var serverNodeDataState: MutableLiveData<ListDataUiState<Node>> = MutableLiveData()

    override fun onCleared() {
        tcpingTestScope.coroutineContext[Job]?.cancelChildren()
        SpeedtestUtil.closeAllTcpSockets()
        super.onCleared()
    }

    /**
     * 获取节点列表
     */
    fun getNode(isRefresh: Boolean) {
        if (isRefresh) {
            pageNo = 1
        }
        // The request always passes 1, whatever pageNo holds, and hasMore is false, so the list is
        // shown as one page.
        request(
            { apiService.getnode(1) },
            {
                pageNo += 1
                serverNodeDataState.value =
                    ListDataUiState(
                        isSuccess = true,
                        isRefresh = isRefresh,
                        isEmpty = it.isEmpty(),
                        hasMore = false,
                        listData = it
                    )
            },
            {

                // A 401 in the error log sets isLogin, so an unauthorized failure is marked apart
                // from other failures; both branches send an empty list.
                if (it.errorLog?.contains("HTTP 401 Unauthorized") == true) {

                    //请求失败，更新Ui状态
                    serverNodeDataState.value = ListDataUiState(
                        isSuccess = false,
                        errMessage = it.errorMsg,
                        isRefresh = isRefresh,
                        isLogin = true,
                        listData = ArrayList(),
                    )

                }else{
                    //请求失败，更新Ui状态
                    serverNodeDataState.value = ListDataUiState(
                        isSuccess = false,
                        errMessage = it.errorMsg,
                        isRefresh = isRefresh,
                        listData = ArrayList()
                    )
                }

            }



        )

    }


    /**
     * 测试所有节点TCP延迟
     */
    fun testAllTcping() {
        // Cancelling earlier tcping jobs and closing their sockets first keeps a previous run from
        // posting results after the cache is cleared.
        tcpingTestScope.coroutineContext[Job]?.cancelChildren()
        SpeedtestUtil.closeAllTcpSockets()
        CacheUtil.clearAllTestDelayResults()
        updateListAction.value = -1
        for (node in serversCache) {
            tcpingTestScope.launch {
                val delay = SpeedtestUtil.tcping(node.host, node.port)
                // setValue must run on the main thread, not the IO worker.
                launch(Dispatchers.Main) {
                    CacheUtil.encodeServerTestDelayMillis(node.host, delay)
                    updateListAction.value = getPosition(node.host)
                }
            }
        }


    }

    /**
     * Gives the first matching index or -1; with hosts [a, b, a], host a always maps to 0.
     */
    fun getPosition(host: String): Int {
        serversCache.forEachIndexed { index, it ->
            if (it.host == host) {
                return index
            }
        }
        return -1
    }
}
