package com.network.naiyou.app.util

/**
 * 节点附属信息，以 JSON 存在 "DelayMillis" 库里；testDelayMillis 为 0 表示未测，负数表示失败。
 */
data class ServerAffiliationInfo(var testDelayMillis: Long = 0L) {

    /** 展示用文案：未测为空串，其余为 "N ms"。 */
    val testDelayString: String
        get() = when {
            testDelayMillis == 0L -> ""
            testDelayMillis < 0L -> "-1ms"
            else -> "${testDelayMillis}ms"
        }
}
