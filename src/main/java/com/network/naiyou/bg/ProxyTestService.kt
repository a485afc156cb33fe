/*
 * Runs endpoint latency tests and posts each result back to the UI, with the action chosen by the
 * intent's "key" extra. Code 7 launches one coroutine per request on a pool of ten threads, so
 * several tests can run at once. Code 72 cancels the running tests but keeps the scope usable, and
 * destroying the service cancels the scope and closes its pool.
 */
package com.network.naiyou.bg

import android.app.Service
import android.content.Intent
import android.os.IBinder

import com.network.naiyou.app.util.MessageUtil
import com.network.naiyou.app.util.SpeedtestUtil

import java.util.concurrent.Executors

import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

/**
 * 测试服务。
 *
 * 消息码：
 *  - 7  + content=Pair(guid, url) → 真实 ping，结果以 71 + Pair(guid, 延迟) 回写
 *  - 72                           → 取消所有测试任务
 * 结果回写用 MessageUtil.sendMsg2UI(...)。
 */
class ProxyTestService : Service() {
    /**
     * The scope is created lazily, so onDestroy builds the pool if no test ever ran.
     */
    private val realTestScope by lazy { CoroutineScope(Executors.newFixedThreadPool(10).asCoroutineDispatcher()) }
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.getIntExtra("key", 0)) {
            7 -> {
                @Suppress("UNCHECKED_CAST")
                val guidAndUrl = intent.getSerializableExtra("content") as Pair<String, String>
                realTestScope.launch {
                    val result = SpeedtestUtil.realPingEndpoint(guidAndUrl.second)
                    MessageUtil.sendMsg2UI(this@ProxyTestService, 71, Pair(guidAndUrl.first, result))
                }
            }
            72 -> {
                // Only the children are cancelled, so the scope's Job stays active and later
                // code-7 requests still launch.
                realTestScope.coroutineContext[Job]?.cancelChildren()
            }
            else -> { }
        }
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onDestroy() {
        // Ends the pings of this instance and its pool's threads.
        realTestScope.cancel()
        (realTestScope.coroutineContext[ContinuationInterceptor] as ExecutorCoroutineDispatcher).close()
        super.onDestroy()
    }
}
