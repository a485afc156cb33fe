package com.network.naiyou.app.util

import android.content.Context
import android.content.Intent
import com.network.naiyou.bg.ProxyTestService
import java.io.Serializable

/**
 * 进程内消息：UI 与后台服务之间用广播互发 (key, content)。
 *  - 发给服务：action [ACTION_SERVICE]，V2RayServiceManager / ProxyServiceManager 都在监听；
 *  - 发给界面：action [ACTION_ACTIVITY]，MainActivity、WidgetProvider 等在监听；
 *  - 发给测速服务：直接 startService(ProxyTestService)，它在 onStartCommand 里读同样的 extras。
 * 广播都限定到本应用包名，未导出的接收者与清单里的 WidgetProvider 都能收到。
 */
object MessageUtil {

    const val ACTION_SERVICE = "com.work.naiyou.action.service"
    const val ACTION_ACTIVITY = "com.work.naiyou.action.activity"

    /** 发给后台服务（两套内核的 ReceiveMessageHandler）。 */
    fun sendMsg2Service(ctx: Context, what: Int, content: Serializable) {
        sendMsg(ctx, ACTION_SERVICE, what, content)
    }

    /** 发给界面（action.activity 的接收者）。 */
    fun sendMsg2UI(ctx: Context, what: Int, content: Serializable) {
        sendMsg(ctx, ACTION_ACTIVITY, what, content)
    }

    /** 交给 ProxyTestService：7 测一个配置，72 取消全部。 */
    fun sendMsg2TestService(ctx: Context, what: Int, content: Serializable) {
        try {
            val intent = Intent(ctx, ProxyTestService::class.java)
            intent.putExtra("key", what)
            intent.putExtra("content", content)
            ctx.startService(intent)
        } catch (e: Exception) {
            // startService throws IllegalStateException while the app is in the background.
            Log.w("com.work.naiyou", "sendMsg2TestService($what) failed: $e")
        }
    }

    private fun sendMsg(ctx: Context, action: String, what: Int, content: Serializable) {
        try {
            val intent = Intent(action)
            intent.setPackage(ctx.packageName)
            intent.putExtra("key", what)
            intent.putExtra("content", content)
            ctx.sendBroadcast(intent)
        } catch (e: Exception) {
            Log.w("com.work.naiyou", "sendMsg($action, $what) failed: $e")
        }
    }
}
