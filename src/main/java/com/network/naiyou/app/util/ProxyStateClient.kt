package com.network.naiyou.app.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

import com.network.naiyou.bg.kernel.clashrs.ClashProxies
import com.network.naiyou.bg.kernel.clashrs.ClashProxyInfo

/**
 * 策略缓存的读写/订阅客户端:向后台查询或写入"组/成员/当前选择"。
 *
 * 约定:
 *  - 选择写入 key=10,value="<组名>\u0001<成员名>"(分隔符 \u0001)
 *  - 拉取 key=13;后台经 key=131 回传,key=132 通知节点就绪
 */
object ProxyStateClient {

    /** 向后台写入策略组当前出口成员(key=10)。 */
    fun selectInGroup(ctx: Context, group: String, member: String) {
        MessageUtil.sendMsg2Service(ctx, 10, "$group\u0001$member")
    }

    /** 向后台拉取最新缓存(key=13)。后台经 key=131 回传状态、key=132 通知节点就绪。 */
    fun query(ctx: Context) {
        MessageUtil.sendMsg2Service(ctx, 13, "")
    }

    /**
     * 订阅缓存数据广播。每收到一次 key=131 回调 [onState],收到 key=132 回调 [onNodesReady]。
     * 返回的 BroadcastReceiver 由调用方负责取消注册。
     */
    fun subscribe(
        ctx: Context,
        onState: (Map<String, ClashProxyInfo>) -> Unit,
        onNodesReady: (() -> Unit)? = null,
    ): BroadcastReceiver {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // A missing key reads as 0 and a null intent as null; neither matches a branch, so
                // both are ignored.
                when (intent?.getIntExtra("key", 0)) {
                    131 -> {
                        // Content that is not a String reaches parse as null.
                        val flat = intent.getSerializableExtra("content") as? String
                        onState(ClashProxies.parse(flat))
                    }
                    132 -> onNodesReady?.invoke()
                }
            }
        }
        val filter = IntentFilter("com.work.naiyou.action.activity")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            // Android 13+ takes an export flag; NOT_EXPORTED keeps other apps from delivering to
            // this receiver.
            ctx.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        else
            ctx.registerReceiver(receiver, filter)
        // The caller must call unregisterReceiver with this object.
        return receiver
    }
}
