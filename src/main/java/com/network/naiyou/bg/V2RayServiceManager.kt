/*
 * Runs a sing-box core inside an Android service and keeps the UI, a foreground notification and
 * persisted run flags in step with it. startV2Ray picks the VPN or proxy-only service from a
 * preference and starts it. That service, reached later through the soft-referenced
 * serviceControl, calls startV2rayPoint. Starting builds a config for the selected server,
 * registers a broadcast receiver and posts the foreground notification, then starts a libbox
 * command server and a command client that streams status and logs back. Status updates feed the
 * notification text and UI traffic messages, and stopV2rayPoint tears the core down on a
 * background coroutine.
 */
package com.network.naiyou.bg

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
import android.util.Log

import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.network.naiyou.R
import com.network.naiyou.app.dto.ERoutingMode
import com.network.naiyou.app.dto.ServerConfig
import com.network.naiyou.app.extension.toSpeedString
import com.network.naiyou.app.extension.toast
import com.network.naiyou.app.util.GeoUpdater
import com.network.naiyou.app.util.LogcatReader
import com.network.naiyou.app.util.MessageUtil
import com.network.naiyou.app.util.MmkvManager
import com.network.naiyou.app.util.SingBoxConfigUtil
import com.network.naiyou.app.util.SpeedtestUtil
import com.network.naiyou.app.util.TrafficData
import com.network.naiyou.app.util.Utils
import com.network.naiyou.ui.activity.MainActivity
import com.tencent.mmkv.MMKV

import io.nekohasekai.libbox.CommandClient
import io.nekohasekai.libbox.CommandClientHandler
import io.nekohasekai.libbox.CommandClientOptions
import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.CommandServerHandler
import io.nekohasekai.libbox.ConnectionEvents
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.LogIterator
import io.nekohasekai.libbox.OutboundGroupIterator
import io.nekohasekai.libbox.OverrideOptions
import io.nekohasekai.libbox.SetupOptions
import io.nekohasekai.libbox.StatusMessage
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.SystemProxyStatus

import java.io.File
import java.lang.ref.SoftReference

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * All state here is held in one object per process. The MMKV stores are opened in multi-process
 * mode, so flags written here can be read by other processes that open the same IDs.
 */
object V2RayServiceManager {

    /**
     * The selected server's guid is read from this store under SELECTED_SERVER.
     */
    private val mainStorage by lazy { MMKV.mmkvWithID("MAIN", MMKV.MULTI_PROCESS_MODE) }
    /**
     * Holds the user preferences and the run and restart flags below.
     */
    internal val settingsStorage by lazy { MMKV.mmkvWithID("SETTING", MMKV.MULTI_PROCESS_MODE) }
    /**
     * One instance is kept so that unregisterReceiver in stopV2rayPoint matches the receiver
     * registered in startV2rayPoint.
     */
    private val mMsgReceive = ReceiveMessageHandler()
    /**
     * Set only after config generation succeeds. Used as the notification title, with a fixed
     * title when null.
     */
    var currentConfig: ServerConfig? = null

    @Volatile
    var isRunning = false
        private set

    /**
     * Kept so that both the failure path of startV2rayPoint and stopV2rayPoint can close the
     * server.
     */
    var commandServer: CommandServer? = null
        private set
    /**
     * Stored before connect runs, so stopV2rayPoint can disconnect it even while it is still
     * connecting.
     */
    var commandClient: CommandClient? = null
        private set

    /**
     * The service can be collected, so every use goes through get() and returns early on null.
     */
    var serviceControl: SoftReference<ServiceControl>? = null

    /**
     * Persisted wish for the core to run: set once a start succeeds and cleared by stopV2rayPoint.
     * V2RayVpnService reads it when the system restarts it after the process was killed.
     */
    private const val KEY_SHOULD_RUN = "v2ray_should_run"
    /** Comma-joined epoch-millisecond times of those restarts. */
    private const val KEY_CRASH_TS = "v2ray_crash_ts"
    /**
     * Only restarts newer than this many milliseconds are counted.
     */
    private const val CRASH_WINDOW_MS = 60_000L
    /**
     * With 3, a fourth restart inside one window reports exceeded.
     */
    private const val MAX_CRASH = 3

    /**
     * A missing store or key reads as false.
     */
    fun shouldRun(): Boolean = settingsStorage?.decodeBool(KEY_SHOULD_RUN) ?: false

    /** Adds a restart now; true when more than MAX_CRASH fall within CRASH_WINDOW_MS. */
    fun recordCrashAndCheckExceeded(): Boolean {
        // Worked example: the stored value is "1000,50000" and now is 70000. 1000 is 69000 ms old
        // and is dropped, while 50000 is kept. The list becomes [50000, 70000], and size 2 returns
        // false.
        val now = System.currentTimeMillis()
        // An empty stored string splits to one blank piece, which toLongOrNull drops, so a cleared
        // history yields just the new time.
        val list = settingsStorage?.decodeString(KEY_CRASH_TS).orEmpty().split(",")
            .mapNotNull { it.toLongOrNull() }.filter { now - it < CRASH_WINDOW_MS } + now
        // Only timestamps inside the window are written back, so the stored string never grows
        // past the recent restarts.
        settingsStorage?.encode(KEY_CRASH_TS, list.joinToString(","))
        return list.size > MAX_CRASH
    }

    /** Tells the UI (code 33) why the service stopped by itself. */
    fun reportAutoStop(ctx: Context, summary: String) {
        // Logged at warning level before the summary is sent to the UI.
        Log.w("com.work.naiyou", "auto stop: $summary")
        MessageUtil.sendMsg2UI(ctx, 33, summary)
    }

    /**
     * updateNotification later calls notify with this same ID, which replaces the foreground
     * notification instead of adding a second one.
     */
    private const val NOTIFICATION_ID = 1
    /**
     * The two request codes differ, keeping the content and stop PendingIntents apart.
     */
    private const val NOTIFICATION_PENDING_INTENT_CONTENT = 0
    private const val NOTIFICATION_PENDING_INTENT_STOP_V2RAY = 1

    private var mBuilder: NotificationCompat.Builder? = null
    private var mNotificationManager: NotificationManager? = null

    /**
     * Only starts the service. The core itself is started when that service calls startV2rayPoint.
     */
    fun startV2Ray(context: Context) {
        // The toast differs when LAN proxy sharing is on; the start path is the same either way.
        val isProxySharingEnabled = settingsStorage?.decodeBool("pref_lan_share_enabled") ?: false
        if (isProxySharingEnabled)
            context.toast(R.string.toast_warning_pref_proxysharing_short)
        else
            context.toast(R.string.toast_services_start)

        // A missing preference means VPN. Any other value selects the proxy-only service.
        val mode = settingsStorage?.decodeString("pref_mode") ?: "VPN"
        val intent = if (mode == "VPN") {
            Intent(context.applicationContext, V2RayVpnService::class.java)
        } else {
            Intent(context.applicationContext, V2RayProxyOnlyService::class.java)
        }

        // Above N_MR1 means API 26 or later, where a background start needs
        // startForegroundService. The service must then reach startForeground, which
        // showNotification does.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
    }

    /**
     * Setup runs once per process. If setup fails, the flag stays false and the next start tries
     * again.
     */
    private var setupDone = false

    private fun ensureSetup(context: Context) {
        if (setupDone) return
        try {
            val baseDir = context.filesDir.absolutePath
            // mkdirs makes sure the sing-box working directory exists before libbox is pointed at
            // it.
            val workingDir = File(context.filesDir, "sing-box").apply { mkdirs() }.absolutePath
            val tempDir = context.cacheDir.absolutePath
            val options = SetupOptions().apply {
                basePath = baseDir
                workingPath = workingDir
                tempPath = tempDir
                commandServerListenPort = 0
                commandServerSecret = ""
                setFixAndroidStack(true)
            }
            Libbox.setup(options)
            Libbox.setMemoryLimit(true)
            // Set only after both setup and setMemoryLimit complete without throwing.
            setupDone = true
            // The library version is logged once per successful setup.
            Log.d("com.work.naiyou", "libbox setup done, version=" + Libbox.version())
        } catch (e: Exception) {
            // The failure is only logged. The start continues, and getSingBoxConfig and
            // newCommandServer run anyway.
            Log.e("com.work.naiyou", "libbox setup failed", e)
        }
    }

    /**
     * Returns silently when there is no service control, no selected server, no decodable config,
     * or the core is already running. The running check comes after the config lookups.
     */
    fun startV2rayPoint() {
        val control = serviceControl?.get() ?: return
        val service = control.service
        val guid = mainStorage?.decodeString("SELECTED_SERVER") ?: return
        val config = MmkvManager.decodeServerConfig(guid) ?: return

        if (isRunning) return

        val appContext = service.applicationContext
        ensureSetup(appContext)
        // The config is rebuilt from the stored server on every start. On failure the UI gets 32
        // and the notification is dropped before anything is registered.
        val result = SingBoxConfigUtil.getSingBoxConfig(service, guid)
        if (!result.status) {
            MessageUtil.sendMsg2UI(service, 32, "")
            cancelNotification()
            return
        }

        currentConfig = config
        // A registration failure is only logged, and the start goes on without the receiver.
        try {
            val filter = IntentFilter(MessageUtil.ACTION_SERVICE)
            filter.addAction(Intent.ACTION_SCREEN_ON)
            filter.addAction(Intent.ACTION_SCREEN_OFF)
            filter.addAction(Intent.ACTION_USER_PRESENT)
            // NOT_EXPORTED limits delivery to this app's own broadcasts. The screen actions carry
            // no key extra, so the receiver's switch sees 0 and ignores them.
            ContextCompat.registerReceiver(
                service,
                mMsgReceive,
                filter,
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
        } catch (e: Exception) {
            Log.d("com.work.naiyou", e.toString())
        }

        // Posted before the core starts, so startForeground runs early in the foreground-service
        // start.
        showNotification()

        try {
            val handler = CommandServerHandlerImpl()
            // The platform interface comes from the service control, which ties the core to that
            // service.
            val server = Libbox.newCommandServer(handler, control.platformInterface)
            // Set before the start, so the catch below closes a server whose config is rejected.
            commandServer = server

            server.start()
            // The generated config text is handed to the running server. If it is rejected, this
            // throws into the catch below.
            server.startOrReloadService(result.content, OverrideOptions())

            // The run flags are set only after both the server start and the service start
            // succeed.
            isRunning = true
            settingsStorage?.encode(KEY_SHOULD_RUN, true)

            // Code 31 tells the UI the start succeeded.
            MessageUtil.sendMsg2UI(service, 31, "")

            // The client is started only once the core is up, because it subscribes to the core's
            // status and log streams.
            startCommandClient()

            // isRunning is already true, so this pushes the current routing mode to the fresh
            // core.
            reloadService()

            // 10808 is passed as the fallback port for a missing preference.
            val socksPort = Utils.parseInt(
                settingsStorage?.decodeString("pref_socks_port"),
                10808
            )
            GeoUpdater.maybeUpdate(appContext, socksPort)
        } catch (e: Exception) {
            // Any failure after the server object is created lands here. The running flag, UI,
            // notification and server are all reset.
            Log.e("com.work.naiyou", "start sing-box failed", e)
            isRunning = false
            MessageUtil.sendMsg2UI(service, 32, "")
            cancelNotification()
            try {
                commandServer?.close()
            } catch (_: Exception) {}
            commandServer = null
        }
    }

    /**
     * Does nothing unless the core is running.
     */
    fun reloadService() {
        if (!isRunning) {
            return
        }
        // Routing mode is switched live on the running core via setClashMode, without a reload.
        val clashMode = SingBoxConfigUtil.clashModeOf(
            settingsStorage?.decodeString("pref_routing_mode")
                ?: ERoutingMode.BYPASS_LAN_MAINLAND.value
        )
        // Runs on an IO coroutine so the caller is not held up by the command client call.
        // Failures are only logged.
        GlobalScope.launch(Dispatchers.IO) {
            try {
                Libbox.newStandaloneCommandClient().setClashMode(clashMode)
                Log.d("com.work.naiyou", "clash mode switched to $clashMode (dynamic, no reload)")
            } catch (e: Exception) {
                Log.e("com.work.naiyou", "setClashMode failed", e)
            }
        }
    }

    /**
     * The run wish and restart history are cleared synchronously. Core teardown runs on a
     * coroutine, so isRunning stays true until that coroutine finishes, and a startV2rayPoint call
     * in between returns early.
     */
    fun stopV2rayPoint() {
        val service = serviceControl?.get()?.service
        settingsStorage?.encode(KEY_SHOULD_RUN, false)
        // Clearing the history lets a later restart count begin from zero.
        settingsStorage?.encode(KEY_CRASH_TS, "")
        GlobalScope.launch(Dispatchers.Default) {
            try {
                // The client is disconnected before the server is closed. Each step swallows its
                // own exception, so one failure does not skip the rest.
                commandClient?.disconnect()
            } catch (_: Exception) {}
            commandClient = null

            try {
                // closeService stops the running config first, then close shuts down the server
                // itself.
                commandServer?.closeService()
            } catch (e: Exception) {
                Log.d("com.work.naiyou", "closeService: $e")
            }
            try {
                commandServer?.close()
            } catch (e: Exception) {
                Log.d("com.work.naiyou", "close server: $e")
            }
            commandServer = null
            isRunning = false
        }
        if (service != null) {
            // Code 41 reports the stop to the UI right away, before the coroutine has finished.
            MessageUtil.sendMsg2UI(service, 41, "")
        }

        cancelNotification()

        if (service != null) {
            try {
                // This throws if the receiver was never registered, for example when start
                // returned early. That exception is logged and ignored.
                service.unregisterReceiver(mMsgReceive)
            } catch (e: Exception) {
                Log.d("com.work.naiyou", e.toString())
            }
        }
    }

    /**
     * Subscribes to status and log pushes. Each push arrives through CommandClientHandlerImpl.
     */
    private fun startCommandClient() {
        try {
            val options = CommandClientOptions().apply {
                addCommand(Libbox.CommandStatus)
                addCommand(Libbox.CommandLog)
                // Status push interval of 1s, in nanoseconds.
                statusInterval = 1000L * 1000 * 1000
            }
            val client = Libbox.newCommandClient(
                CommandClientHandlerImpl(),
                options
            )
            commandClient = client
            // connect runs on an IO coroutine. A failure is only logged, and commandClient stays
            // set.
            GlobalScope.launch(Dispatchers.IO) {
                try {
                    client.connect()
                } catch (e: Exception) {
                    Log.d("com.work.naiyou", "command client connect: $e")
                }
            }
        } catch (e: Exception) {
            Log.e("com.work.naiyou", "startCommandClient failed", e)
        }
    }

    /**
     * Sends code 61 with the result text and the elapsed milliseconds, which cover the whole test.
     * When the core is not running, an error string is sent at once.
     */
    private fun measureV2rayDelay() {
        GlobalScope.launch(Dispatchers.IO) {
            val service = serviceControl?.get()?.service ?: return@launch
            val start = System.currentTimeMillis()
            val result = if (isRunning) {
                val socksPort = Utils.parseInt(
                    settingsStorage?.decodeString("pref_socks_port"),
                    10808
                )
                SpeedtestUtil.testConnection(service, socksPort)
            } else {
                service.getString(R.string.connection_test_error)
            }
            // MainActivity reads 61 as Pair(result text, elapsed ms).
            MessageUtil.sendMsg2UI(service, 61, Pair(result, System.currentTimeMillis() - start))
        }
    }

    private fun showNotification() {
        val service = serviceControl?.get()?.service ?: return

        val startMainIntent = Intent(service, MainActivity::class.java)
        // FLAG_IMMUTABLE exists from API 23, so it is added only from M on.
        val contentPendingIntent = PendingIntent.getActivity(
            service, NOTIFICATION_PENDING_INTENT_CONTENT, startMainIntent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            else
                PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Broadcast to this app's own package with key 4, which ReceiveMessageHandler turns into
        // stopService.
        val stopV2RayIntent = Intent(MessageUtil.ACTION_SERVICE)
        stopV2RayIntent.setPackage(service.packageName)
        stopV2RayIntent.putExtra("key", 4)
        val stopV2RayPendingIntent = PendingIntent.getBroadcast(
            service, NOTIFICATION_PENDING_INTENT_STOP_V2RAY, stopV2RayIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) 0 else PendingIntent.FLAG_IMMUTABLE
        )

        // Notification channels exist only from API 26. Earlier versions get an empty channel id.
        val channelId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel()
        } else {
            ""
        }

        try {
            // The builder is kept in mBuilder so that updateNotification can change the text
            // later. If building or startForeground throws, the error is only logged.
            mBuilder = NotificationCompat.Builder(service, channelId)
                .setSmallIcon(R.mipmap.logo)
                .setContentTitle(currentConfig?.remarks ?: "VPN服务")
                .setContentText("VPN连接已建立")
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setOngoing(true)
                .setShowWhen(false)
                .setOnlyAlertOnce(true)
                .setContentIntent(contentPendingIntent)
                .addAction(
                    R.drawable.ic_close_grey_800_24dp,
                    service.getString(R.string.notification_action_stop_v2ray),
                    stopV2RayPendingIntent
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

    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel(): String {
        val channelId = "RAY_NG_M_CH_ID"
        val channelName = "VPN Background Service"
        val chan = NotificationChannel(
            channelId, channelName,
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            lightColor = Color.DKGRAY
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            description = "VPN后台服务通知"
            setSound(null, null)
            enableVibration(false)
            enableLights(false)
        }
        try {
            getNotificationManager()?.createNotificationChannel(chan)
        } catch (e: Exception) {
            Log.e("com.work.naiyou", "Failed to create notification channel", e)
        }
        return channelId
    }

    /**
     * Synchronized with updateNotification, so a status update cannot re-post through a builder
     * that is being cleared.
     */
    @Synchronized
    fun cancelNotification() {
        val service = serviceControl?.get()?.service ?: return
        // true removes the notification as well as leaving foreground state. Clearing mBuilder
        // then stops later updates.
        service.stopForeground(true)
        mBuilder = null
    }

    /**
     * Does nothing after cancelNotification, so speed updates that arrive after a stop do not
     * bring the notification back.
     */
    @Synchronized
    private fun updateNotification(contentText: String?) {
        if (mBuilder != null) {
            // BigTextStyle shows the same text when the notification is expanded.
            mBuilder?.setStyle(NotificationCompat.BigTextStyle().bigText(contentText))
            mBuilder?.setContentText(contentText)
            val notificationManager = getNotificationManager()
            if (notificationManager != null) {
                notificationManager.notify(NOTIFICATION_ID, mBuilder?.build())
            }
        }
    }

    /**
     * Cached after the first lookup. Returns null while the service reference is gone.
     */
    private fun getNotificationManager(): NotificationManager? {
        if (mNotificationManager == null) {
            val service = serviceControl?.get()?.service ?: return null
            mNotificationManager = service.getSystemService(Context.NOTIFICATION_SERVICE)
                    as NotificationManager
        }
        return mNotificationManager
    }

    /**
     * Lets the core ask the app to stop or reload.
     */
    private class CommandServerHandlerImpl : CommandServerHandler {
        override fun serviceStop() {
            V2RayServiceManager.serviceControl?.get()?.stopService()
        }

        override fun serviceReload() {
            // Goes through the normal start path, which returns early while isRunning is still
            // true.
            V2RayServiceManager.startV2rayPoint()
        }

        /**
         * Always reports that no system proxy is available or enabled, and setSystemProxyEnabled
         * ignores requests.
         */
        override fun getSystemProxyStatus(): SystemProxyStatus {
            return SystemProxyStatus().apply {
                available = false
                enabled = false
            }
        }

        override fun setSystemProxyEnabled(enabled: Boolean) {}

        override fun writeDebugMessage(message: String?) {
            Log.d("com.work.naiyou", "sing-box: $message")
        }
    }

    private class CommandClientHandlerImpl : CommandClientHandler {
        override fun clearLogs() {}

        /**
         * Reads entries until the iterator is empty. Null entries are skipped, and any exception
         * ends this batch.
         */
        override fun writeLogs(messageList: LogIterator?) {
            if (messageList == null) return
            // The level preference is read once per batch, not once per entry.
            val threshold = logThreshold()
            while (true) {
                try {
                    if (!messageList.hasNext()) break
                    val entry = messageList.next() ?: continue
                    // Per-entry level gating against the configured core log level.
                    if (threshold < 0 || entry.level > threshold) continue
                    // mask IPs in sing-box-originated messages before logcat
                    val msg = LogcatReader.maskIps(entry.message ?: "")
                    // Lower levels are more severe: 2 and below go to error, 3 to warning, 4 to
                    // info, 5 to debug, and the rest to verbose. With "info" (threshold 4), a
                    // level 5 entry is skipped and a level 3 entry goes out as a warning.
                    when {
                        entry.level <= 2 -> {
                            Log.e("NaiyouCore", msg)
                        }
                        entry.level == 3 -> {
                            Log.w("NaiyouCore", msg)
                        }
                        entry.level == 4 -> {
                            Log.i("NaiyouCore", msg)
                        }
                        entry.level == 5 -> {
                            Log.d("NaiyouCore", msg)
                        }
                        else -> {
                            Log.v("NaiyouCore", msg)
                        }
                    }
                } catch (_: Exception) {
                    break
                }
            }
        }

        /** Max entry level to emit to logcat, from the core log-level pref. */
        private fun logThreshold(): Int {
            // "none" gives -1, which skips every entry. A missing or unknown value falls back to
            // 3, the warning level.
            val logLevel = settingsStorage?.decodeString("pref_core_loglevel")
            return when (logLevel) {
                "none" -> -1
                "error" -> 2
                "warning" -> 3
                "info" -> 4
                "debug" -> 5
                "trace" -> 6
                else -> 3
            }
        }

        /**
         * Counters are copied before posting. The UI message is sent on the main thread, while the
         * notification is updated on the callback thread.
         */
        override fun writeStatus(message: StatusMessage?) {
            if (message == null) return
            val service = serviceControl?.get()?.service ?: return
            val uplink = message.uplink
            val downlink = message.downlink
            val uplinkTotal = message.uplinkTotal
            val downlinkTotal = message.downlinkTotal
            Handler(Looper.getMainLooper()).post {
                try {
                    val trafficData = TrafficData(
                        0L,
                        uplink,
                        downlink,
                        uplinkTotal,
                        downlinkTotal
                    )
                    // Code 8 delivers the rates and totals to the UI as TrafficData.
                    MessageUtil.sendMsg2UI(service, 8, trafficData)
                } catch (e: Exception) {
                    Log.e("com.work.naiyou", "writeStatus broadcast error", e)
                }
            }
            // Only the current up and down rates go into the notification text. The totals are not
            // shown there.
            val txString = uplink.toSpeedString() + "↑ "
            val rxString = downlink.toSpeedString() + "↓"
            updateNotification("$txString $rxString")
        }

        /**
         * These callbacks are left empty: groups, clash mode, connection events, default log level
         * and connection state are not acted on.
         */
        override fun writeGroups(message: OutboundGroupIterator?) {}

        override fun initializeClashMode(modeList: StringIterator?, currentMode: String?) {}

        override fun updateClashMode(newMode: String?) {}

        override fun writeConnectionEvents(events: ConnectionEvents?) {}

        override fun setDefaultLogLevel(level: Int) {}

        override fun connected() {}

        override fun disconnected(message: String?) {}
    }

    /**
     * Key 1 replies 11 when the core is running and 12 when it is not. Key 4 stops, key 5 pushes
     * the routing mode and key 6 measures delay. Any other key, including the missing key on
     * screen broadcasts, does nothing.
     */
    private class ReceiveMessageHandler : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            // The broadcast is ignored once the service reference is gone.
            val control = serviceControl?.get() ?: return
            when (intent?.getIntExtra("key", 0)) {
                1 -> {
                    if (V2RayServiceManager.isRunning) {
                        MessageUtil.sendMsg2UI(control.service, 11, "")
                    } else {
                        MessageUtil.sendMsg2UI(control.service, 12, "")
                    }
                }

                4 -> {
                    control.stopService()
                }

                5 -> {
                    reloadService()
                }

                6 -> {
                    measureV2rayDelay()
                }
            }
        }
    }
}
