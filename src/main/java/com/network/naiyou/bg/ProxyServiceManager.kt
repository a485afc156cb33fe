/*
 * Holds the process-wide state of the proxy kernel and the VPN tunnel, and drives both through
 * their lifecycle. Callers start ProxyVpnService with startTunnel or startCoreService, and the
 * running service is reached through serviceControl. After that, startCore or startTunnelInternal
 * renders the config, starts the kernel through ensureCore and registers a broadcast receiver that
 * turns keyed intents into selection, reload, diagnose and stop actions. The running flags are
 * volatile and are written from the main thread and from coroutines, and generation is bumped on
 * every start, stop and restart and handed to the startup and cleanup jobs. The should-run flag,
 * crash timestamps and the last crash report persist in MMKV, so a kernel exit can back off and
 * restart, or give up after too many crashes.
 */
package com.network.naiyou.bg

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.network.naiyou.R
import com.network.naiyou.app.extension.toSpeedString
import com.network.naiyou.app.extension.toast
import com.network.naiyou.app.util.CacheUtil
import com.network.naiyou.app.util.GroupSelectionStore
import com.network.naiyou.app.util.Log
import com.network.naiyou.app.util.MessageUtil
import com.network.naiyou.app.util.MmkvManager
import com.network.naiyou.app.util.TrafficData
import com.network.naiyou.app.util.Utils
import com.network.naiyou.bg.kernel.ProxyKernel
import com.network.naiyou.bg.kernel.config.KernelConfigRenderer
import com.network.naiyou.bg.kernel.config.ProxyGroupDef
import com.network.naiyou.bg.kernel.config.ProxyStateInfo
import com.network.naiyou.bg.kernel.config.ProxyStateParser
import com.network.naiyou.bg.kernel.config.manualOutletRoute
import com.network.naiyou.bg.kernel.config.resolved
import com.network.naiyou.bg.kernel.velo.VeloGeo
import com.network.naiyou.bg.kernel.velo.VeloKernel
import com.network.naiyou.ui.activity.MainActivity
import com.tencent.mmkv.MMKV

import java.io.File
import java.lang.ref.SoftReference
import java.net.InetSocketAddress
import java.net.Socket

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

import org.json.JSONObject

/**
 * Singleton manager for VPN service
 */
object ProxyServiceManager {

    /**
     * A single receiver instance: registerReceiver and stopCore use receiverRegistered so this
     * same object is registered and unregistered at most once.
     */
    private val mMsgReceive = ReceiveMessageHandler()
    /**
     * Kept from showNotification until cancelNotification; updateNotification and the key 133
     * handler only repost while it is non-null, so updates after a stop are dropped.
     */
    private var mBuilder: NotificationCompat.Builder? = null
    /**
     * Filled by getNotificationManager the first time a service is available.
     */
    private var mNotificationManager: NotificationManager? = null
    /**
     * Set by startTunnelInternal before showNotification reads it as the notification title.
     */
    var currentNodeName: String? = null

    /**
     * Run id returned by kernel.diagnose. It is cleared when a diag.done event carries the same
     * runId, and the cancel request (key 1012) does nothing while it is null.
     */
    @Volatile
    internal var diagRunId: String? = null

    /**
     * Tag copied from the latest diagnose request and stamped on every diagnose event sent to the
     * UI.
     */
    @Volatile
    private var diagTag = ""

    private const val NOTIFICATION_ID = 1
    private const val NOTIFICATION_PENDING_INTENT_CONTENT = 0
    private const val NOTIFICATION_PENDING_INTENT_STOP = 1

    const val ACTION_CORE = "com.network.naiyou.action.CORE"

    // 分组与成员之间的分隔符
    const val GROUP_PAYLOAD_SEP = "\u0001"

    /**
     * Timeout in milliseconds passed to kernel.delay for a single delay test.
     */
    private const val DIAG_DELAY_TIMEOUT_MS = 5000

    /**
     * Created lazily. Every read and write goes through ?., so a null storage makes shouldRun
     * false and turns crash tracking and the stored report into no-ops.
     */
    internal val settingsStorage: MMKV? by lazy { settingsMmkv }

    private const val KEY_SHOULD_RUN = "vpn_should_run"

    /**
     * Persisted wish for the tunnel to be up. It is set by startTunnelInternal and cleared by
     * stopTunnelInternal and by the crash limit, and it is checked before any crash restart.
     */
    fun shouldRun(): Boolean = settingsStorage?.decodeBool(KEY_SHOULD_RUN) ?: false

    private fun setShouldRun(value: Boolean) {
        settingsStorage?.encode(KEY_SHOULD_RUN, value)
    }


    /**
     * Stored as comma-joined epoch-millisecond timestamps of recent kernel crashes.
     */
    private const val KEY_CRASH_TS = "vpn_crash_ts"
    private const val KEY_LAST_CRASH_REPORT = "vpn_last_crash_report"  // 上次自动停止的崩溃摘要
    private const val CRASH_WINDOW_MS = 60_000L
    private const val MAX_CRASH = 3

    /**
     * Adds the current crash and reports whether the sliding window is exceeded. Timestamps older
     * than CRASH_WINDOW_MS are dropped, and unparsable entries are skipped, including the empty
     * string of a cleared record; then now is appended and the list written back. Example: stored
     * crashes at now-70s, now-40s, now-20s and now-5s keep three, adding now makes four, and 4 >
     * MAX_CRASH returns true. With only two crashes in the window the list is three and the result
     * is false.
     */
    fun recordCrashAndCheckExceeded(): Boolean {
        val now = System.currentTimeMillis()
        val prev = settingsStorage?.decodeString(KEY_CRASH_TS).orEmpty()
        val list = prev.split(",").mapNotNull { it.toLongOrNull() }
            .filter { now - it < CRASH_WINDOW_MS }.toMutableList()
        list.add(now)
        settingsStorage?.encode(KEY_CRASH_TS, list.joinToString(","))
        return list.size > MAX_CRASH
    }

    /**
     * Called on a user stop, so a later session starts with an empty crash window.
     */
    private fun clearCrashRecord() {
        settingsStorage?.encode(KEY_CRASH_TS, "")
    }


    /**
     * Every use goes through get() and returns early on null, so nothing here keeps the service
     * alive.
     */
    var serviceControl: SoftReference<ServiceControl>? = null

    /**
     * One kernel for the whole process: restarts reuse it, and ensureCore reassigns its callbacks
     * before each start.
     */
    internal val kernel: ProxyKernel = VeloKernel()
    /**
     * Guards ensureCore and awaitCore, so only one thread renders the config and starts the kernel
     * at a time.
     */
    internal val coreLock = Any()
    private var receiverRegistered = false
    private val receiverLock = Any()
    /**
     * Maps a node guid to its kernel proxy name; written by rememberPolicy and read by selectNode.
     */
    @Volatile internal var guidToName: Map<String, String> = emptyMap()
    @Volatile private var currentGroups: List<ProxyGroupDef> = emptyList()
    /**
     * Top-level group name, replaced by rememberPolicy from each render.
     */
    @Volatile private var currentDefaultGroup: String = KernelConfigRenderer.GROUP_DEFAULT

    private var currentManualGroup: String? = null

    private var currentLocalGroup: String? = null

    /**
     * Members of the rendered GLOBAL group, set by rememberPolicy.
     */
    @Volatile internal var globalMembers: Set<String> = emptySet()

    @SuppressLint("StaticFieldLeak")
    internal val mainHandler = Handler(Looper.getMainLooper())
    internal val reloadLock = Mutex()

    /**
     * True once the tunnel is up; only this object can write it.
     */
    @Volatile var isRunning = false
        internal set

    /**
     * True after the kernel was started and its local port waited for. Selection, reload and state
     * queries return early while it is false.
     */
    @Volatile internal var coreRunning = false
    /**
     * Set by stopTunnelInternal and cleared by startTunnelInternal; the crash callback and the
     * restart path skip restarting while it is true.
     */
    @Volatile internal var userStopped = false
    /**
     * Bumped by every start, stop and restart; startup and cleanup jobs receive the value current
     * at launch.
     */
    @Volatile internal var generation = 0
    @Volatile internal var starting = false

    /**
     * Whether the kernel should run, independent of the tunnel: set by startCore and
     * startTunnelInternal, cleared by stopCore.
     */
    @Volatile internal var wantCore = false

    /**
     * Maps a group name to the name of its private copy group; selectWithFront mirrors choices
     * into the copy.
     */
    private var groupCopies: Map<String, String> = emptyMap()

    /**
     * Maps a private group name to its member proxy names.
     */
    private var privateMembers: Map<String, List<String>> = emptyMap()


    private const val CRASH_LOG_FILE = "kernel-crash.log"

    /**
     * Returns the kernel crash log, cut to its last 16000 characters so the stored report stays
     * bounded. A missing file gives an empty string, and a read error gives a short error text
     * instead of throwing.
     */
    private fun readKernelCrashStack(ctx: Context): String {
        return try {
            val f = File(VeloGeo.dir(ctx), CRASH_LOG_FILE)

            if (!f.exists()) {
                ""

            } else {
                val text = f.readText()
                if (text.length > 16000) text.takeLast(16000) else text
            }
        } catch (e: Exception) {
            "读取崩溃日志失败: ${e.message}"

        }
    }

    /**
     * Empties the log in place rather than deleting it; any failure is ignored.
     */
    private fun clearKernelCrashFile(ctx: Context) {
        try {
            val f = File(VeloGeo.dir(ctx), CRASH_LOG_FILE)
            f.writeText("")

        } catch (_: Exception) {}
    }


    /**
     * Strips detail from a kernel stack before it is stored or shown. Tab-indented lines naming a
     * .go file with a line number become a placeholder, and words starting with naiyou and the
     * text metacubex become generic words. Blank input is returned unchanged.
     */
    private fun sanitizeStack(raw: String): String {
        if (raw.isBlank()) return raw
        return raw
            .replace(Regex("(?m)^\\t.*\\.go:\\d+.*$"), "\t(文件已隐藏)")
            .replace(Regex("naiyou[\\w]*"), "app")
            .replace("metacubex", "core")
    }


    /**
     * Builds a report from the reason, the kernel's last error, device and OS details and the
     * sanitized crash log. It stores the report under KEY_LAST_CRASH_REPORT, sends it to the UI
     * and then empties the crash log, so the same stack is not reported twice.
     */
    fun reportAutoStop(ctx: Context, summary: String) {
        val err = kernel.lastError.orEmpty()
        val stack = sanitizeStack(readKernelCrashStack(ctx))
        val report = buildString {
            append("【VeloProxy 自动停止】\n")
            append("原因: $summary\n")
            if (err.isNotEmpty()) append("内核返回: ${sanitizeStack(err)}\n")
            append("设备: ${Build.MANUFACTURER} ${Build.MODEL}")
            append(" / Android ${Build.VERSION.RELEASE}")
            append("(API ${Build.VERSION.SDK_INT})\n")
            append("----- 内核崩溃堆栈 -----\n")
            // An empty log is replaced by a fixed placeholder text.
            append(stack.ifBlank { "(无堆栈,疑似被系统杀 / OOM / VPN 被撤销)" })
        }
        settingsStorage?.encode(KEY_LAST_CRASH_REPORT, report)

        MessageUtil.sendMsg2UI(ctx, 33, report)
        clearKernelCrashFile(ctx)
    }


    /**
     * Returns the stored report once: it is blanked after reading, so the next call returns null
     * until another auto-stop.
     */
    fun consumeLastCrashReport(): String? {
        val report = settingsStorage?.decodeString(KEY_LAST_CRASH_REPORT).orEmpty()
        if (report.isEmpty()) return null
        settingsStorage?.encode(KEY_LAST_CRASH_REPORT, "")
        return report
    }

    /**
     * Runs after the kernel exits on its own. tunnelCrashed is true only when a tunnel was up or
     * starting, the user had not stopped it and shouldRun still holds, and only then are toasts
     * and UI messages shown. All running flags are cleared first, then the crash is counted. Past
     * the limit, should-run is cleared, a report is stored and the service stopped; otherwise a
     * restart is scheduled.
     */
    internal fun handleKernelCrash() {
        val tunnelCrashed = (isRunning || starting) && !userStopped && shouldRun()
        coreRunning = false
        // Read before the flags are reset; a null here suppresses every user-visible message
        // below.
        val svc = ProxyServiceManager.serviceControl?.get()?.service

        val lastErr = kernel.lastError.orEmpty()
        isRunning = false
        starting = false
        Log.e("com.work.naiyou", "HMConnect: kernel exited unexpectedly. lastError=$lastErr")
        if (tunnelCrashed && svc != null) {
            // Posted to the main looper, so the toast is shown from the main thread whatever
            // thread reported the exit.
            mainHandler.post {
                Toast.makeText(svc, "内核退出: ${lastErr.ifEmpty { "无错误信息(疑似被系统杀/撤销)" }}",
                    Toast.LENGTH_LONG).show()
            }
        }



        // Counting happens even when tunnelCrashed is false, so crashes of a core-only kernel also count
        // toward the limit.
        if (recordCrashAndCheckExceeded()) {
            Log.e("com.work.naiyou", "kernel crashed too frequently -> give up auto-restart. lastError=$lastErr")
            setShouldRun(false)
            if (tunnelCrashed && svc != null) {
                MessageUtil.sendMsg2UI(svc, 32, "内核崩溃已停止: $lastErr")

                reportAutoStop(svc, "内核崩溃次数过多(60秒内>3 次),已停止自动重连")
            }
            // Runs whether or not tunnelCrashed held, so too many crashes end both the tunnel and the
            // core.
            ProxyServiceManager.serviceControl?.get()?.stopService()
            return
        }


        Log.w("com.work.naiyou", "kernel crashed -> auto-restart after backoff. lastError=$lastErr")
        if (tunnelCrashed && svc != null) MessageUtil.sendMsg2UI(svc, 5, "内核重启中…")
        // 退避后重启；只有用户原本在连接且未手动停止时才重新拉起隧道，否则只重启内核
        GlobalScope.launch(Dispatchers.Default) {
            // The flags are checked again after the delay because the user may have stopped in
            // between.
            delay(1500)
            if (tunnelCrashed && !userStopped && shouldRun()) {
                // resume=true makes the restriction check treat the tunnel as active, even though
                // isRunning and starting were just cleared.
                startTunnelInternal(true)
            } else {
                // Otherwise only the kernel comes back, without the VPN.
                startCore()
            }
        }
    }


    /**
     * Refuses with a toast when CacheUtil reports a restriction. Otherwise it shows a start toast,
     * a different one when LAN sharing is on, and starts ProxyVpnService; above N_MR1 it must be
     * started as a foreground service.
     */
    fun startTunnel(context: Context) {
        CacheUtil.connectionRestriction()?.let {
            context.toast(it)
            return
        }
        val shareOverLan = settingsStorage?.decodeBool("pref_lan_share_enabled") ?: false
        if (shareOverLan) {
            context.toast(R.string.toast_warning_pref_proxysharing_short)
        } else {
            context.toast(R.string.toast_services_start)
        }

        val intent = Intent(context.applicationContext, ProxyVpnService::class.java)
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
    }

    /**
     * Starts the service with ACTION_CORE through a plain startService. The IllegalStateException
     * that the platform throws for disallowed background starts is logged, not raised.
     */
    fun startCoreService(context: Context) {
        try {
            context.startService(
                Intent(context.applicationContext, ProxyVpnService::class.java)
                    .setAction(ACTION_CORE)
            )
        } catch (e: IllegalStateException) {
            Log.w("com.work.naiyou", "start core service: $e")
        }
    }

    /**
     * Sends key 4 first so a registered receiver stops the service, then stops it directly in case
     * no receiver is listening.
     */
    fun stopCoreService(context: Context) {
        MessageUtil.sendMsg2Service(context, 4, "")
        context.stopService(Intent(context.applicationContext, ProxyVpnService::class.java))
    }

    /**
     * Registers mMsgReceive at most once, guarded by receiverLock, for the service action plus the
     * screen on, screen off and unlock broadcasts. RECEIVER_NOT_EXPORTED means other apps cannot
     * deliver to it. A failure is logged and leaves receiverRegistered false, so the next call
     * tries again.
     */
    private fun registerReceiver(service: Service) {
        synchronized(receiverLock) {
            if (!receiverRegistered) {
                try {
                    val filter = IntentFilter(MessageUtil.ACTION_SERVICE)
                    filter.addAction(Intent.ACTION_SCREEN_ON)
                    filter.addAction(Intent.ACTION_SCREEN_OFF)
                    filter.addAction(Intent.ACTION_USER_PRESENT)
                    ContextCompat.registerReceiver(
                        service,
                        mMsgReceive,
                        filter,
                        ContextCompat.RECEIVER_NOT_EXPORTED
                    )
                    receiverRegistered = true
                } catch (e: Exception) {
                    Log.d("com.work.naiyou", e.toString())
                }
            }
        }
    }

    /**
     * Starts the kernel without the tunnel. It returns silently when no service control exists,
     * and the work runs on a background coroutine.
     */
    fun startCore() {
        val ctl = ProxyServiceManager.serviceControl?.get() ?: return
        wantCore = true
        registerReceiver(ctl.service)

        GlobalScope.launch(Dispatchers.Default) {
            runCoreStartup(ctl)
        }
    }

    /**
     * Renders the config and, under coreLock, starts the kernel if it is not already running. It
     * returns null when rendering fails and the render otherwise. Policy fields are refreshed on
     * every call, even when the kernel is already up. A fresh start sets the callbacks, starts the
     * kernel with the geo directory and a log file there, waits up to 8 s for the local SOCKS
     * port, marks coreRunning and reapplies saved selections.
     */
    internal fun ensureCore(ctl: ServiceControl): KernelConfigRenderer.Result? = synchronized(coreLock) {
        val service = ctl.service
        val cfg = KernelConfigRenderer.render(service.applicationContext) ?: return@synchronized null
        rememberPolicy(cfg)
        if (coreRunning && kernel.running) return@synchronized cfg

        // Assigned before start, so an exit during startup is handled too; after a user stop or
        // with should-run cleared, the exit is ignored.
        kernel.onUnexpectedExit = {

            if (!userStopped && shouldRun()) handleKernelCrash()
        }
        // Each delay result goes to the UI as group, name and delay joined by GROUP_PAYLOAD_SEP.
        kernel.onGroupDelayItem = { group, name, delay ->
            MessageUtil.sendMsg2UI(service, 132, "$group$GROUP_PAYLOAD_SEP$name$GROUP_PAYLOAD_SEP$delay")
        }
        kernel.onDiagEvent = { event, data ->
            if (event == "diag.done" && data.optString("runId") == diagRunId) {

                diagRunId = null
            }
            sendDiagEvent(service, event, data)
        }
        val geoDir = VeloGeo.dir(service.applicationContext).absolutePath
        kernel.start(
            cfg.conf,
            geoDir,
            File(geoDir, "velo.log").absolutePath,
            ctl.vpnHost()
        )
        // 10808 is passed as the default port for when pref_socks_port is absent.
        val socksPort = Utils.parseInt(
            settingsStorage?.decodeString("pref_socks_port"),
            10808
        )
        // Returns after the timeout even if the port never opened, and coreRunning is set either
        // way.
        waitLocalPortReady(socksPort, 8_000)
        coreRunning = true
        restoreSelections(cfg)

        cfg
    }

    /**
     * Wraps every diagnose event in one envelope holding the current diagTag, the event name and
     * its data.
     */
    internal fun sendDiagEvent(ctx: Context, event: String, data: JSONObject) {
        MessageUtil.sendMsg2UI(ctx, 1013, JSONObject()
            .put("tag", diagTag).put("event", event).put("data", data).toString())
    }

    /**
     * Sends a diag.done with ok false and an empty result, so the UI ends its run the same way as
     * on a kernel result.
     */
    private fun sendDiagFailure(ctx: Context, error: String) {
        sendDiagEvent(ctx, "diag.done",
            JSONObject().put("ok", false).put("error", error).put("result", JSONObject()))
    }

    /**
     * Records the request's tag, makes sure the kernel is up, then runs the test. A delay test is
     * synchronous and is reported at once. Other tests are started on the kernel, which reports
     * through onDiagEvent, and only the returned run id is kept for cancelling. Any exception
     * becomes a failure event whose text comes from ctlErrorText.
     */
    internal fun startDiagnose(ctl: ServiceControl, ctx: Context, req: JSONObject) {
        diagTag = req.optString("tag")
        val name = req.optString("name")
        val test = req.optString("test")
        if (!awaitCore(ctl)) {
            sendDiagFailure(ctx, "内核未运行"); return
        }
        try {
            if (test == "delay") {
                val delayMs = kernel.delay(name, DIAG_DELAY_TIMEOUT_MS)
                sendDiagEvent(ctx, "diag.done",
                    JSONObject().put("ok", true).put("result", JSONObject().put("delayMs", delayMs)))
            } else {
                diagRunId = kernel.diagnose(name, test, req.optJSONObject("extra"))
            }
        } catch (e: Exception) {
            Log.w("com.work.naiyou", "diagnose $test failed: ${e.message}")
            sendDiagFailure(ctx,
                ctlErrorText(e, if (test == "delay") "测试失败（超时或不通）" else "无法开始测试"))
        }
    }

    /**
     * Pulls a message from exception text of the form "prefix: {json}". Example: "ctl:
     * {\"message\":\"timeout\"}" yields timeout. Text without ": ", a remainder not starting with
     * {, unparsable JSON or a blank message field all give the fallback.
     */
    private fun ctlErrorText(e: Exception, fallback: String): String {
        val payload = (e.message ?: "").substringAfter(": ", "")
        if (!payload.startsWith("{")) return fallback
        return runCatching { JSONObject(payload).optString("message").ifBlank { fallback } }
            .getOrDefault(fallback)
    }

    /**
     * True when the kernel already runs, otherwise it tries to start it. Re-entering coreLock
     * inside ensureCore works because JVM monitors are reentrant.
     */
    internal fun awaitCore(ctl: ServiceControl): Boolean = synchronized(coreLock) {
        (coreRunning && kernel.running) || ensureCore(ctl) != null
    }

    /**
     * Called for every render, so later selections and route planning use the groups of the config
     * the kernel was last given.
     */
    internal fun rememberPolicy(render: KernelConfigRenderer.Result) {
        groupCopies = render.groupCopies
        privateMembers = render.privateGroups.associate { it.name to it.proxies }
        guidToName = render.guidToName
        currentGroups = render.groups
        currentDefaultGroup = render.defaultGroup
        currentManualGroup = render.manualGroup
        currentLocalGroup = render.localGroup
        globalMembers = render.globalGroup.proxies.toSet()
    }

    /**
     * Selects member in group, then mirrors the choice into the group's private copy, if there is
     * one. The member's own copy name, or the member itself when it has no copy, is picked if the
     * copy lists it; otherwise the copy's first member is picked. Example: group A with copy A2
     * and member B with copy B2 picks B2 when A2 lists it, else A2's first member. Nothing more
     * happens without a copy or a member list.
     */
    internal fun selectWithFront(group: String, member: String) {
        kernel.selectProxy(group, member)
        val copy = groupCopies[group] ?: return
        val copyMembers = privateMembers[copy] ?: return
        val target = groupCopies[member] ?: member
        val pick = when { target in copyMembers -> target; else -> copyMembers.firstOrNull() } ?: return
        kernel.selectProxy(copy, pick)
    }

    /**
     * Reapplies saved group choices after a start, skipping any member no longer in its group. In
     * global mode, the stored global guid is resolved through the render and selected in GLOBAL. A
     * render whose globalMode differs from the current setting triggers a reload.
     */
    internal fun restoreSelections(render: KernelConfigRenderer.Result) {
        val memberSets = render.groups.associate { it.name to it.proxies.toHashSet() }
        GroupSelectionStore.resolved(render).forEach { (group, member) ->
            if (memberSets[group]?.contains(member) == true) selectWithFront(group, member)
        }
        if (MmkvManager.globalMode()) {
            render.copy(globalGuid = MmkvManager.globalGuid()).globalMember
                ?.let { selectWithFront(KernelConfigRenderer.GLOBAL, it) }
        }

        if (render.globalMode != MmkvManager.globalMode()) reloadService()
    }

    /**
     * Switches to a node by guid. It returns false when the kernel is down, the guid is unknown or
     * no route exists. In global mode the name is applied to GLOBAL. Otherwise manualOutletRoute
     * plans a path from the manual group, or the local group for guids starting with local:, to
     * the default group, and an IO coroutine applies it. True means the switch was scheduled, not
     * that it finished.
     */
    fun selectNode(guid: String): Boolean {
        if (!coreRunning) return false
        val name = guidToName[guid] ?: return false
        if (MmkvManager.globalMode()) {
            val ctx = serviceControl?.get()?.service ?: return false
            applyGlobalSelection(ctx, name)
            return true
        }
        val from = if (guid.startsWith("local:")) currentLocalGroup else currentManualGroup
        val plan = manualOutletRoute(currentGroups, currentDefaultGroup, from, name)
        if (plan.isEmpty()) return false
        GlobalScope.launch(Dispatchers.IO) { selectNodeJob(guid, plan) }
        return true
    }

    private fun applyGlobalSelection(ctx: Context, fallback: String) {
        GlobalScope.launch(Dispatchers.IO) { applyGlobalSelectionJob(fallback, ctx) }
    }

    fun selectCurrentNode(): Boolean {
        val guid = MmkvManager.selectedGuid() ?: return false
        return selectNode(guid)
    }

    /**
     * Empty while the kernel is down; otherwise parsed from the kernel's current proxies JSON.
     */
    fun proxiesState(): Map<String, ProxyStateInfo> =
        if (coreRunning) ProxyStateParser.parse(kernel.proxiesJson()) else emptyMap()

    fun selectInGroup(group: String, name: String) {
        if (!coreRunning) return
        GlobalScope.launch(Dispatchers.IO) { selectInGroupJob(group, name) }
    }

    /**
     * Points the default group at an automatic member: the first member whose group type is
     * url-test, fallback or load-balance, else the manual group if it is a member. It returns
     * false when the default group, its members or such a target are missing.
     */
    fun selectAutoGroup(): Boolean {
        if (!coreRunning) return false
        val group = currentDefaultGroup
        val main = currentGroups.find { it.name == group } ?: return false
        val members = main.proxies ?: return false

        val target = members.firstOrNull { sub ->
            currentGroups.find { it.name == sub }?.type in setOf("url-test", "fallback", "load-balance")
        } ?: (if (currentManualGroup in members) currentManualGroup else null) ?: return false
        GlobalScope.launch(Dispatchers.IO) { selectAutoGroupJob(group, target) }
        return true
    }

    /**
     * Drops the kernel's open connections after a switch, but only while the tunnel is up.
     */
    internal fun closeConnectionsAfterSwitch() {
        if (isRunning) kernel.closeConnections()
    }

    /**
     * True from the moment a start begins, not only after it completes.
     */
    val tunnelActive: Boolean
        get() = isRunning || starting

    /**
     * Runs every second on the main looper while isRunning, sending the current speeds and totals
     * to the UI and putting the speeds into the notification. It reschedules itself even when the
     * service or a traffic reading is null, and it stops only when isRunning is false at a tick or
     * stopTrafficPoller removes it.
     */
    private val trafficPoller = object : Runnable {
        override fun run() {
            if (!isRunning) return
            val service = serviceControl?.get()?.service
            val traffic = kernel.trafficNow()
            val total = kernel.trafficTotal()
            if (service != null && traffic != null && total != null) {
                try {
                    val td = TrafficData(
                        0L, traffic.upload, traffic.download,
                        total.upload, total.download
                    )
                    MessageUtil.sendMsg2UI(service, 8, td)
                } catch (e: Exception) {
                    Log.e("com.work.naiyou", "traffic broadcast error", e)
                }
                updateNotification("${traffic.upload.toSpeedString()}↑  ${traffic.download.toSpeedString()}↓")
            }
            mainHandler.postDelayed(this, 1_000)
        }
    }

    /**
     * Removing pending callbacks before posting keeps a second call from running two pollers at
     * once.
     */
    internal fun startTrafficPoller() {
        if (!isRunning) return
        serviceControl?.get()?.monitorAccount(true)
        mainHandler.removeCallbacks(trafficPoller)
        mainHandler.postDelayed(trafficPoller, 1_000)
    }

    private fun stopTrafficPoller() {
        serviceControl?.get()?.monitorAccount(false)
        mainHandler.removeCallbacks(trafficPoller)
    }

    /**
     * Both switches below run for every intent. Screen broadcasts carry no key, so getIntExtra
     * returns 0, which matches no branch. Nothing is handled when no service control is present.
     */
    private class ReceiveMessageHandler : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            val ctl = ProxyServiceManager.serviceControl?.get() ?: return
            when (intent?.action) {
                Intent.ACTION_SCREEN_ON -> {
                    if (ProxyServiceManager.isRunning) {
                        GlobalScope.launch(Dispatchers.IO) { screenOnJob() }
                    }
                }
                Intent.ACTION_SCREEN_OFF -> {
                    if (ProxyServiceManager.coreRunning) {
                        GlobalScope.launch(Dispatchers.IO) { screenOffJob() }
                    }
                }
            }
            // Heavy work is moved to IO coroutines so onReceive returns quickly.
            when (intent?.getIntExtra("key", 0)) {
                1 -> {
                    if (ProxyServiceManager.isRunning) {
                        MessageUtil.sendMsg2UI(ctl.service, 11, "")
                    } else {
                        MessageUtil.sendMsg2UI(ctl.service, 12, "")
                    }
                }
                2, 3 -> {}
                133 -> {
                    // 账号状态变化：受限则停止服务，否则在通知上提示
                    if (ProxyServiceManager.tunnelActive) {
                        if (CacheUtil.connectionRestriction(true) != null) {
                            ctl.stopService()
                        } else {
                            val userinfo = CacheUtil.userinfo
                            var subText: String? = null
                            if (!CacheUtil.isLogin() && CacheUtil.isSessionExpired()) {
                                subText = "登录已失效，请重新登录"
                            } else if (userinfo != null && userinfo.statusRet == 445) {
                                subText = userinfo.statusMessage.orEmpty().ifBlank { "账号到期，请续费" }
                            }
                            mBuilder?.let { builder ->
                                builder.setSubText(subText)
                                getNotificationManager()?.notify(NOTIFICATION_ID, builder.build())
                            }
                        }
                    }
                }
                4 -> {
                    ctl.stopService()
                }
                5 -> {
                    ProxyServiceManager.reloadService()
                }
                1005 -> {
                    ProxyServiceManager.restartKernel()
                }
                1008 -> {
                    val ctx = ctl.service
                    // Missing or non-string content is treated as empty.
                    val content = intent?.getSerializableExtra("content") as? String ?: ""
                    GlobalScope.launch(Dispatchers.IO) { groupTestJob(ctl, content, ctx) }
                }
                1011 -> {
                    val ctx = ctl.service
                    // An unparsable request ends handling with no reply.
                    val req = runCatching {
                        JSONObject(intent?.getSerializableExtra("content") as? String ?: "")
                    }.getOrElse { return }
                    GlobalScope.launch(Dispatchers.IO) { startDiagnose(ctl, ctx, req) }
                }
                1012 -> {
                    // Nothing to cancel while no run is active.
                    val id = ProxyServiceManager.diagRunId ?: return
                    GlobalScope.launch(Dispatchers.IO) { kernel.cancelDiagnose(id) }
                }
                1006 -> {
                    val ctx = ctl.service
                    GlobalScope.launch(Dispatchers.IO) {
                        val json = if (ProxyServiceManager.coreRunning) kernel.debugJson() else ""
                        MessageUtil.sendMsg2UI(ctx, 1007, json ?: "")
                    }
                }
                6 -> ProxyServiceManager.measureDelay()
                // Falls back to a full reload when the node cannot be switched directly.
                9 -> if (!ProxyServiceManager.selectCurrentNode()) ProxyServiceManager.reloadService()
                // Content is a group and a member joined by GROUP_PAYLOAD_SEP, and both must be
                // non-empty. Example: "G" alone gives an empty group and is ignored. GLOBAL in
                // global mode goes through the global path. Otherwise the pick is mirrored into
                // copies, connections are closed and fresh proxies state is sent back.
                10 -> {
                    val content = intent?.getSerializableExtra("content") as? String ?: ""
                    val group = content.substringBefore(GROUP_PAYLOAD_SEP, "")
                    val name = content.substringAfter(GROUP_PAYLOAD_SEP, "")
                    if (group.isNotEmpty() && name.isNotEmpty() && ProxyServiceManager.coreRunning) {
                        val ctx = ctl.service
                        if (group == KernelConfigRenderer.GLOBAL && MmkvManager.globalMode()) {
                            ProxyServiceManager.applyGlobalSelection(ctx, name)
                        } else GlobalScope.launch(Dispatchers.IO) {
                            selectWithFront(group, name)
                            ProxyServiceManager.closeConnectionsAfterSwitch()
                            MessageUtil.sendMsg2UI(ctx, 131, kernel.proxiesJson() ?: "")
                        }
                    }
                }
                13 -> {
                    val ctx = ctl.service
                    GlobalScope.launch(Dispatchers.IO) {
                        val json = if (ProxyServiceManager.coreRunning) kernel.proxiesJson() else ""
                        MessageUtil.sendMsg2UI(ctx, 131, json ?: "")
                    }
                }
            }
        }
    }

    /**
     * Ends the core session: bumps generation, clears every running flag, stops the poller, runs
     * cleanup on IO and unregisters the receiver. receiverRegistered is reset even when
     * unregistering throws, so a later start registers again.
     */
    fun stopCore() {
        val service = serviceControl?.get()?.service
        generation++
        wantCore = false
        isRunning = false
        starting = false
        coreRunning = false
        stopTrafficPoller()

        GlobalScope.launch(Dispatchers.IO) {
            stopCoreCleanup()
        }

        synchronized(receiverLock) {
            if (receiverRegistered) {
                try {
                    if (service != null) service.unregisterReceiver(mMsgReceive)
                } catch (e: Exception) {
                    Log.d("com.work.naiyou", e.toString())
                }
                receiverRegistered = false
            }
        }
    }

    /**
     * Starts the VPN tunnel, or stops it when a restriction applies. It marks starting, clears
     * userStopped, persists should-run, bumps generation and captures it as myGen. Then it
     * registers the receiver and shows the foreground notification, and runTunnelStartup does the
     * rest on a background coroutine.
     */
    fun startTunnelInternal(resume: Boolean = false) {
        val ctl = serviceControl?.get() ?: return
        val context = ctl.service
        if (CacheUtil.connectionRestriction(tunnelActive || resume) != null) {
            stopTunnelInternal(); return
        }
        // Without a selected guid and a resolvable name nothing starts and no flags change.
        val guid = MmkvManager.selectedGuid() ?: return
        val name = MmkvManager.selectedNodeName(guid) ?: return

        // A start already in progress, or a running tunnel, returns here before any state is
        // touched.
        synchronized(this) {
            if (isRunning || starting) return
            starting = true
        }
        userStopped = false

        setShouldRun(true)

        wantCore = true
        currentNodeName = name
        generation++
        val myGen = generation

        registerReceiver(context)
        showNotification()

        // vpnHost is read on the calling thread, before the coroutine starts.
        val vpnHost = ctl.vpnHost()
        GlobalScope.launch(Dispatchers.Default) {
            runTunnelStartup(ctl, context, myGen, vpnHost)
        }
    }

    /**
     * Marks the tunnel as not running, tells the UI and removes the notification on the main
     * looper; starting is not touched here.
     */
    internal fun failStart(context: Service, msg: String) {
        Log.e("com.work.naiyou", msg)
        isRunning = false
        MessageUtil.sendMsg2UI(context, 32, "")
        mainHandler.post { cancelNotification() }
    }

    private fun waitLocalPortReady(port: Int, timeoutMs: Long) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            try {
                Socket().use { s ->
                    s.connect(InetSocketAddress("127.0.0.1", port), 500)
                    return
                }
            } catch (_: Exception) {
            }
            try { Thread.sleep(200) } catch (_: InterruptedException) { return }
        }
        Log.w("com.work.naiyou", "local proxy port $port not ready after ${timeoutMs}ms")
    }

    /**
     * Does nothing while the kernel is down or the service is gone.
     */
    fun reloadService() {
        if (!coreRunning) return
        val context = serviceControl?.get()?.service ?: return
        GlobalScope.launch(Dispatchers.IO) { reloadServiceJob(context) }
    }

    /**
     * Restarts the kernel and brings back what was running. A tunnel whose selected node no longer
     * resolves is stopped first, so wasTunnel is false and only the core returns. Flags are
     * cleared before the stop, so the kernel reads as down during the restart; a stop error is
     * logged and the restart still proceeds.
     */
    private fun restartKernel() {
        if (!coreRunning) return
        val guid = MmkvManager.selectedGuid()
        if (isRunning && MmkvManager.selectedNodeName(guid) == null) {
            stopTunnelInternal()
        }
        val wasTunnel = isRunning
        generation++
        isRunning = false
        starting = false
        coreRunning = false
        GlobalScope.launch(Dispatchers.IO) {
            try { kernel.stop() } catch (e: Exception) { Log.d("com.work.naiyou", "kernel stop: $e") }
            if (wasTunnel) startTunnelInternal(true) else startCore()
        }
    }

    /**
     * User stop of the tunnel. userStopped and a cleared should-run flag keep crash handling from
     * restarting it, and the crash window and crash log are reset. Cleanup runs in the background
     * with the new generation, while the UI is told and the notification removed at once.
     */
    fun stopTunnelInternal() {
        val service = serviceControl?.get()?.service
        generation++
        val myGen = generation
        isRunning = false
        starting = false
        userStopped = true

        setShouldRun(false)
        clearCrashRecord()
        if (service != null) clearKernelCrashFile(service)
        stopTrafficPoller()
        GlobalScope.launch(Dispatchers.Default) {
            stopTunnelCleanup(myGen)
        }
        if (service != null) {
            MessageUtil.sendMsg2UI(service, 41, "")
        }
        cancelNotification()
    }


    /**
     * Runs the measurement on an IO coroutine and returns at once.
     */
    private fun measureDelay() {
        GlobalScope.launch(Dispatchers.IO) { measureDelayJob() }
    }


    /**
     * Builds the ongoing notification. Tapping it opens MainActivity, and its stop action
     * broadcasts key 4 to the receiver. The service is then promoted to foreground with it, and
     * the two pending intents use different request codes. Below API 23 only FLAG_UPDATE_CURRENT
     * is used because FLAG_IMMUTABLE does not exist there. Any exception, including a refused
     * foreground start, is logged.
     */
    private fun showNotification() {
        val service = serviceControl?.get()?.service ?: return
        val startMainIntent = Intent(service, MainActivity::class.java)
        val contentPendingIntent = PendingIntent.getActivity(
            service,
            NOTIFICATION_PENDING_INTENT_CONTENT,
            startMainIntent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT
        )
        val stopIntent = Intent(MessageUtil.ACTION_SERVICE).apply {
            setPackage(service.packageName)
            putExtra("key", 4)
        }
        val stopPendingIntent = PendingIntent.getBroadcast(
            service,
            NOTIFICATION_PENDING_INTENT_STOP,
            stopIntent,
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Channels exist only from API 26, and older platforms ignore the empty channel id.
        val channelId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel()
        } else {
            ""
        }

        try {
            mBuilder = NotificationCompat.Builder(service, channelId)
                .setSmallIcon(R.mipmap.logo)
                .setContentTitle(currentNodeName ?: "VPN服务")
                .setContentText("VPN连接已建立")
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setOngoing(true)
                .setShowWhen(false)
                .setOnlyAlertOnce(true)
                .setContentIntent(contentPendingIntent)
                .addAction(
                    R.drawable.ic_close_grey_800_24dp,
                    service.getString(R.string.notification_action_stop),
                    stopPendingIntent
                )
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)

            val notification = mBuilder?.build()
            if (notification != null) {
                service.startForeground(NOTIFICATION_ID, notification)
            }
        } catch (e: Exception) {
            Log.e("com.work.naiyou", "Failed to show notification", e)
        }
    }

    /**
     * Creates a silent, low-importance channel and returns its id even when creation fails;
     * creating the same channel again only updates it.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel(): String {
        val channelId = "RAY_NG_M_CH_ID"
        val channelName = "VPN Background Service"
        val chan = NotificationChannel(
            channelId,
            channelName,
            NotificationManager.IMPORTANCE_LOW
        )
        chan.lightColor = Color.DKGRAY
        chan.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        chan.description = "VPN后台服务通知"
        chan.setSound(null, null)
        chan.enableVibration(false)
        chan.enableLights(false)
        try {
            val notificationManager = getNotificationManager()
            notificationManager?.createNotificationChannel(chan)
        } catch (e: Exception) {
            Log.e("com.work.naiyou", "Failed to create notification channel", e)
        }
        return channelId
    }

    /**
     * Leaves foreground and removes the notification; clearing mBuilder keeps later traffic ticks
     * from posting it again.
     */
    fun cancelNotification() {
        val service = serviceControl?.get()?.service ?: return
        service.stopForeground(true)
        mBuilder = null
    }

    /**
     * Puts the given line in the notification and reposts it under the same id, so the ongoing
     * notification is updated in place.
     */
    private fun updateNotification(contentText: String) {
        if (mBuilder != null) {
            mBuilder?.setStyle(NotificationCompat.BigTextStyle().bigText(contentText))
            mBuilder?.setContentText(contentText)
            getNotificationManager()?.notify(NOTIFICATION_ID, mBuilder?.build())
        }
    }

    /**
     * Looked up once from the first available service and kept; returns null only while no service
     * is reachable.
     */
    private fun getNotificationManager(): NotificationManager? {
        if (mNotificationManager == null) {
            val service = serviceControl?.get()?.service ?: return null
            mNotificationManager = service.getSystemService(
                Context.NOTIFICATION_SERVICE
            ) as NotificationManager
        }
        return mNotificationManager
    }
}
