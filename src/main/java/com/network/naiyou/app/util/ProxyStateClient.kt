/*
 * Talks to the background service over an integer-keyed message channel. Requests go out through
 * MessageUtil.sendMsg2Service as a key and a string payload. Replies come back as broadcasts on
 * MessageUtil.ACTION_ACTIVITY and are sorted by their "key" extra. Both subscribe methods register
 * their own receiver through register, and both receivers listen on the same action.
 */
package com.network.naiyou.app.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

import com.network.naiyou.app.App
import com.network.naiyou.bg.kernel.clashrs.ClashProxies
import com.network.naiyou.bg.kernel.clashrs.ClashProxyInfo
import org.json.JSONObject

/**
 * 策略缓存的读写/订阅客户端:向后台查询或写入"组/成员/当前选择"。
 *
 * 约定:
 *  - 选择写入 key=10,value="<组名>\u0001<成员名>"(分隔符 \u0001)
 *  - 拉取 key=13;后台经 key=131 回传;key=132 是组测速的逐项结果("<组名>\u0001<成员名>\u0001<延迟>")
 *  - 诊断:key=1011 开始、key=1012 取消;后台经 key=1013 推回 {tag, event, data}
 */
object ProxyStateClient {

    /** 向后台写入策略组当前出口成员(key=10)。 */
    fun selectInGroup(ctx: Context, group: String, member: String) {
        MessageUtil.sendMsg2Service(ctx, 10, "$group\u0001$member")
    }

    /** 向后台拉取最新缓存(key=13)。后台经 key=131 回传状态。 */
    fun query(ctx: Context) {
        MessageUtil.sendMsg2Service(ctx, 13, "")
    }

    /**
     * 订阅缓存数据广播。每收到一次 key=131 回调 [onState];收到 key=132(某成员的测速结果已出)回调 [onNodesReady]。
     * 返回的 BroadcastReceiver 由调用方负责取消注册。
     */
    fun subscribe(
        ctx: Context,
        onState: (Map<String, ClashProxyInfo>) -> Unit,
        onNodesReady: (() -> Unit)? = null,
    ): BroadcastReceiver {
        return register(ctx, object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // A null intent or a missing key (read as 0) matches no branch and is ignored.
                when (intent?.getIntExtra("key", 0)) {
                    131 -> {
                        // Content that is not a String reaches ClashProxies.parse as null.
                        val flat = intent.getSerializableExtra("content") as? String
                        onState(ClashProxies.parse(flat))
                    }
                    // The per-member result carried by key 132 is not read here. It only triggers
                    // the callback.
                    132 -> onNodesReady?.invoke()
                }
            }
        })
    }

    /** 节点或策略有变:通知后台按新配置重载(key=5);后台没在跑时什么也不做。 */
    fun configurationChanged() {
        // It uses App.instance, so callers need no Context of their own.
        MessageUtil.sendMsg2Service(App.instance, 5, "")
    }

    /**
     * 请后台对节点 [name] 跑一项诊断(key=1011)。[test] 为 delay/tcp/udp/nat/download/upload,
     * [extra] 原样交给内核;进度与结论经 key=1013 推回,带同一个 [tag]。
     */
    fun diagnose(ctx: Context, tag: String, name: String, test: String, extra: JSONObject?) {
        // Example payload: {"tag":"t1","name":"HK-01","test":"delay"}, with "extra" added only
        // when it is given.
        val req = JSONObject().put("tag", tag).put("name", name).put("test", test)
        if (extra != null) req.put("extra", extra)
        MessageUtil.sendMsg2Service(ctx, 1011, req.toString())
    }

    /** 取消进行中的诊断(key=1012);内核以 error=cancelled 的 diag.done 结束它。 */
    fun cancelDiagnose(ctx: Context) {
        MessageUtil.sendMsg2Service(ctx, 1012, "")
    }

    /**
     * 订阅诊断广播(key=1013):每条回调 (tag, event, data),event 为 diag(过程)或 diag.done(结论)。
     * 读不出的内容被丢掉。返回的 BroadcastReceiver 由调用方负责取消注册。
     */
    fun subscribeDiag(ctx: Context, onEvent: (String, String, JSONObject) -> Unit): BroadcastReceiver =
        register(ctx, object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // Other keys are ignored, so this receiver can share the action with the one from
                // subscribe.
                if (intent?.getIntExtra("key", 0) != 1013) return
                val msg = runCatching {
                    // Missing or non-String content becomes "", which JSONObject rejects.
                    // runCatching then yields null and the message is dropped.
                    JSONObject(intent.getSerializableExtra("content") as? String ?: "")
                }.getOrNull() ?: return
                // A missing tag or event arrives as "", and missing data as an empty object, so
                // onEvent never receives null.
                onEvent(msg.optString("tag"), msg.optString("event"),
                    msg.optJSONObject("data") ?: JSONObject())
            }
        })

    private fun register(ctx: Context, receiver: BroadcastReceiver): BroadcastReceiver {
        val filter = IntentFilter(MessageUtil.ACTION_ACTIVITY)
        // From Android 13 the receiver is registered as not exported, so other apps cannot deliver
        // to it. Older versions take no flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            ctx.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        else
            ctx.registerReceiver(receiver, filter)
        // The same receiver is returned, so the caller holds the handle it needs for
        // unregisterReceiver.
        return receiver
    }
}
