package com.network.naiyou.app.network.stateCallback

/**
 * UI状态封装类，包装列表实体
 */
data class ListDataUiState<T>(
    val isSuccess: Boolean,
    val errMessage: String = "",
    val isRefresh: Boolean = false,
    val isEmpty: Boolean = false,
    val hasMore: Boolean = false,
    val isFirstEmpty: Boolean = false,
    val isLogin: Boolean = false,
    val listData: ArrayList<T> = arrayListOf()
)
