/*
 * Runs a delay test on one group once the core is ready, then sends the result to the UI, followed
 * by the refreshed proxies JSON.
 */
package com.network.naiyou.bg

import android.app.Service
import com.network.naiyou.app.util.Log
import com.network.naiyou.app.util.MessageUtil
import org.json.JSONObject

internal suspend fun groupTestJob(
    serviceControl: ServiceControl,
    group: String,
    ctx: Service,
) {
    var delays: Map<String, Int>? = null
    try {
        // If awaitCore fails or the test throws, delays stays null, and the reply carries only the
        // group name.
        if (ProxyServiceManager.awaitCore(serviceControl)) {
            delays = ProxyServiceManager.kernel.testGroup(group)
        }
    } catch (e: Exception) {
        Log.e("com.work.naiyou", "test group failed", e)
    }
    val obj = JSONObject().put("group", group)
    if (delays != null) obj.put("delays", JSONObject(delays))
    MessageUtil.sendMsg2UI(ctx, 1009, obj.toString())
    MessageUtil.sendMsg2UI(ctx, 131, ProxyServiceManager.kernel.proxiesJson() ?: "")
}
