/*
 * Fetches the server node list from apiService.getnode, moves nodes whose name is among the
 * collected IDs from MmkvManager to the front, and publishes the result as a ListDataUiState on
 * serverNodeDataState. A refresh resets pageNo to 1, and each success increments it. On failure it
 * publishes an empty list, and marks it for login when the error log reports an HTTP 401.
 */
package com.network.naiyou.viewmodel.request

import androidx.lifecycle.MutableLiveData
import com.network.naiyou.app.network.apiService
import com.network.naiyou.app.network.stateCallback.ListDataUiState
import com.network.naiyou.app.util.MmkvManager
import com.network.naiyou.data.model.bean.Node
import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel
import me.hgj.jetpackmvvm.ext.request

class RequestNodeViewModel : BaseViewModel() {

    var pageNo = 1

    var serverNodeDataState: MutableLiveData<ListDataUiState<Node>> = MutableLiveData()

    fun getNode(isRefresh: Boolean) {
        if (isRefresh) {
            pageNo = 1
        }
        request(
                { apiService.getnode(1) },
                {
                    pageNo++
                    // 获取已收藏的服务器ID列表，并将匹配的服务器排在前面
                    val collectedIds = MmkvManager.getAllCollectedNodeIds()
                    // 安全地处理集合操作：创建新列表而不是修改原列表
                    val sortedItems = it.sortedByDescending { node ->
                        collectedIds.contains(node.name)
                    }
                    // 转换为新的可修改列表
                    val mutableSortedItems = java.util.ArrayList(sortedItems)
                    // Success always sets hasMore to false, so the whole list arrives in one
                    // response, and isRefresh is passed through unchanged.
                    val listDataUiState = ListDataUiState(
                            isSuccess = true,
                            isRefresh = isRefresh,
                            isEmpty = sortedItems.isEmpty(),
                            hasMore = false,
                            listData = mutableSortedItems
                    )
                    serverNodeDataState.value = listDataUiState
                },
                {
                    val errorLog = it.errorLog
                    // The 401 case is detected only by this text in errorLog. A null log, or any
                    // other failure, takes the else branch.
                    if (errorLog != null && errorLog.contains("HTTP 401 Unauthorized")) {
                        // Both failure states carry an empty list, and only this one sets
                        // isLogin (a new login is needed), which NodeFragment reads.
                        val listDataUiState = ListDataUiState(
                                isSuccess = false,
                                errMessage = it.errorMsg,
                                isRefresh = isRefresh,
                                isLogin = true,
                                listData = arrayListOf<Node>()
                        )
                        serverNodeDataState.value = listDataUiState
                    } else {
                        val listDataUiState = ListDataUiState(
                                isSuccess = false,
                                errMessage = it.errorMsg,
                                isRefresh = isRefresh,
                                listData = arrayListOf<Node>()
                        )
                        serverNodeDataState.value = listDataUiState
                    }
                }
        )
    }
}
