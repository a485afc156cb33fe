package com.network.naiyou.bg

import com.network.naiyou.app.util.Log

internal suspend fun groupTestJob(
    serviceControl: ServiceControl,
    group: String,
    ctx: android.app.Service,
) {
    // A failed or skipped test leaves this null, so the reply carries only the group.
    var delays: Map<String, Int>? = null
    try {
        if (ProxyServiceManager.awaitCore(serviceControl)) {
            delays = ProxyServiceManager.kernel.testGroup(group)
        }
    } catch (e: Exception) {
        Log.e("com.work.naiyou", "test group failed", e)
    }
    val obj = org.json.JSONObject().put("group", group)
    if (delays != null) obj.put("delays", org.json.JSONObject(delays))
    com.network.naiyou.app.util.MessageUtil.sendMsg2UI(ctx, 1009, obj.toString())
    // The proxy list is resent after every test, even a failed one.
    com.network.naiyou.app.util.MessageUtil.sendMsg2UI(ctx, 131, ProxyServiceManager.kernel.proxiesJson() ?: "")
}
