/*
 * Builds the per-member delay callback, which sends each result to the UI as JSON with group,
 * member and delayMs.
 */
package com.network.naiyou.bg

import android.app.Service
import com.network.naiyou.app.util.MessageUtil
import org.json.JSONObject

private fun onDelay(service: Service): (String, String, Int) -> Unit = { group, member, delay ->
    val obj = JSONObject()
        .put("group", group)
        .put("member", member)
        .put("delayMs", delay)
    MessageUtil.sendMsg2UI(service, 1010, obj.toString())
}
