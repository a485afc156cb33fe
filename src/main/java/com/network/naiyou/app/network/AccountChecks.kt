/*
 * Polls the account status endpoint while the app is in the foreground or the VPN is active, and
 * publishes a status message and a refreshing flag through LiveData. foreground and vpn call
 * refresh or schedule. schedule arms a timer coroutine that waits until due and then calls
 * refresh. refresh starts a single check job running checkOnce, and finishCheck then sets the next
 * due time and either reruns refresh or calls schedule again. All state is changed on the main
 * dispatcher; only token renewal runs on IO.
 */
package com.network.naiyou.app.network

import android.os.SystemClock
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.network.naiyou.app.App
import com.network.naiyou.app.util.CacheUtil
import com.network.naiyou.app.util.Log
import com.network.naiyou.app.util.MessageUtil
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 定期检查账号状态 */
object AccountChecks {
    const val SESSION_EXPIRED = "登录已失效，请重新登录"

    private const val NORMAL_INTERVAL_MINUTES = 5

    val message = MutableLiveData<String>()
    val refreshing: LiveData<Boolean> get() = loading

    private val loading = MutableLiveData(false)
    /**
     * SupervisorJob keeps one failed check from cancelling the scope, and Main.immediate keeps
     * every field and LiveData write on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var timer: Job? = null
    private var check: Job? = null

    /**
     * elapsedRealtime of the next check; 0 or any past value makes the timer fire at once.
     */
    internal var due = 0L
    internal var foreground = false
    internal var vpn = false

    /**
     * Token of the latest check, compared to spot a user change and to avoid restarting a check
     * already running for the same token.
     */
    private var lastToken: String? = null
    private var failures = 0
    private var homeRefreshPending = false

    fun foreground(active: Boolean) {
        foreground = active
        if (active) refresh() else schedule()
    }

    fun vpn(active: Boolean) {
        vpn = active
        schedule()
    }

    internal fun schedule() {
        timer?.cancel()
        if (!foreground && !vpn) return
        // While a check runs no timer is armed, because finishCheck calls schedule when the check
        // ends.
        if (!CacheUtil.isLogin() || check?.isActive == true) return
        timer = scope.launch {
            // Wait until the next check is due, then run it
            delay((due - SystemClock.elapsedRealtime()).coerceAtLeast(0L))
            refresh()
        }
    }

    fun refresh(onPageChange: Boolean = false) {
        val token = CacheUtil.getUserinfo()?.access_token
        if (token.isNullOrBlank() || !CacheUtil.isLogin()) {
            if (vpn && !onPageChange) notifyServiceOfStatus()
            return
        }
        // A page-change call during a running check for the same token is not restarted but
        // remembered, and finishCheck replays it.
        if (check?.isActive == true && token == lastToken) {
            if (onPageChange) homeRefreshPending = true
            return
        }
        homeRefreshPending = false
        timer?.cancel()
        check?.cancel()
        // A new token resets the backoff and shows the cached status message only when its
        // statusRet is 0, 445 or 446; otherwise the message is cleared.
        if (lastToken != token) {
            failures = 0
            CacheUtil.getUserinfo()
                ?.takeIf { listOf(0, 445, 446).contains(it.statusRet) }
                ?.statusMessage
                ?.let { message.value = it }
                ?: run { message.value = "" }
        }
        lastToken = token
        // LAZY start makes check hold this job before its body runs, so finishCheck setting check
        // to null is not overwritten if the body ends without suspending.
        check = scope.launch(start = CoroutineStart.LAZY) {
            loading.value = true
            var delayMinutes = 1
            try {
                val ret = checkOnce(token, getApiService())
                Log.d("AccountChecks", "User status ret=$ret")
                failures = 0
                // Status 1 waits five minutes before the next check, any other accepted status
                // waits one.
                delayMinutes = if (ret == 1) NORMAL_INTERVAL_MINUTES else 1
                // A null result means updateStatus rejected the response, so no renewal is tried.
                if (ret != null) withContext(Dispatchers.IO) { TokenRenewal.renewIfNeeded(token) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.d("AccountChecks", "User status check failed (${e::class.java.simpleName})")
                // Backoff by earlier failures: 0 gives 1 minute, 1 gives 2, 2 gives 4, and 3 or
                // more gives 8, capped to 5.
                delayMinutes = retryMinutes(failures++)
                val userinfo = CacheUtil.getUserinfo()
                // Messages are only set if the token checked is still the current one.
                if (userinfo?.access_token == token) {
                    if (!CacheUtil.isLogin()) {
                        message.value = SESSION_EXPIRED
                        notifyServiceOfStatus()
                    } else if (!onPageChange) {
                        message.value = if (listOf(
                                0,
                                445,
                                446
                            ).contains(CacheUtil.getUserinfo()?.statusRet)
                        ) {
                            CacheUtil.connectionRestriction()
                        } else {
                            "账号状态暂未更新，请检查网络"
                        }
                    }
                }
            } finally {
                // A cancelled job skips this step, since the refresh call that cancelled it has
                // started the next cycle.
                if (isActive) finishCheck(token, delayMinutes)
            }
        }
        check?.start()
    }

    internal fun retryMinutes(previousFailures: Int): Int {
        return (1 shl previousFailures.coerceIn(0, 3)).coerceAtMost(NORMAL_INTERVAL_MINUTES)
    }

    private fun finishCheck(token: String, delayMinutes: Int) {
        val tokenChanged = token != CacheUtil.getUserinfo()?.access_token
        due = if (tokenChanged) 0L else SystemClock.elapsedRealtime() + delayMinutes * 60_000L
        check = null
        // A pending page refresh or a token change starts a new check at once and leaves loading
        // true.
        if ((homeRefreshPending || tokenChanged) && CacheUtil.isLogin() && (foreground || vpn)) {
            refresh(onPageChange = true)
        } else {
            loading.value = false
            schedule()
        }
    }

    internal fun notifyServiceOfStatus() {
        MessageUtil.sendMsg2Service(App.getInstance(), 133, "")
    }

    /**
     * Any ret other than 1, 445, 446 or 0, or ret 1 without data, throws IOException, which sends
     * the caller into its retry path.
     */
    internal suspend fun checkOnce(token: String, api: ApiService): Int? {
        val response = api.getuserinfo()
        if (response.ret !in listOf(
                1, 445,
                446, 0
            )
        ) throw IOException("无法读取账号状态")
        if (response.ret == 1 && response.data == null) {
            throw IOException("无法读取账号状态")
        }
        if (!CacheUtil.updateStatus(token, response)) return null
        message.value = if (response.ret == 1) "" else CacheUtil.connectionRestriction()
        notifyServiceOfStatus()
        return response.ret
    }

    fun sessionExpired() {
        // Launched on the main scope so the LiveData write happens on the main thread whatever
        // thread calls this.
        scope.launch {
            message.value = SESSION_EXPIRED
            notifyServiceOfStatus()
        }
    }
}
