/*
 * Measures the connection delay through the local SOCKS port while running and sends the result
 * text and elapsed milliseconds to the UI; with no service it returns silently.
 */
package com.network.naiyou.bg

import com.network.naiyou.R
import com.network.naiyou.app.util.MessageUtil
import com.network.naiyou.app.util.SpeedtestUtil
import com.network.naiyou.app.util.Utils

internal suspend fun ProxyServiceManager.measureDelayJob() {
    val service = serviceControl?.get()?.service ?: return
    val start = System.currentTimeMillis()
    val msg = if (isRunning) {
        val socksPort = settingsStorage?.decodeString("pref_socks_port")
        // Uses 10808 as the fallback when parsing the stored SOCKS port setting.
        SpeedtestUtil.testConnection(service, Utils.parseInt(socksPort, 10808))
    } else service.getString(R.string.connection_test_error)
    // The UI reads 61 as Pair(result text, elapsed ms).
    MessageUtil.sendMsg2UI(service, 61, Pair(msg, System.currentTimeMillis() - start))
}
