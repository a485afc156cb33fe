package com.network.naiyou.app.network.stateCallback

/**
 * UI状态 封装类
 */
data class UpdateUiState<T>(
    var isSuccess: Boolean = true,
    var data: T? = null,
    var errorMsg: String = "",
    var code: Int = 200,
    var server_id: Int = 0,
)
