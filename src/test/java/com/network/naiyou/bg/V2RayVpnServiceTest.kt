package com.network.naiyou.bg

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.google.gson.JsonParser
import com.network.naiyou.R
import com.network.naiyou.TestBackend
import com.network.naiyou.app.network.getApiService
import com.network.naiyou.app.receiver.WidgetProvider
import com.network.naiyou.app.dto.ERoutingMode
import com.network.naiyou.app.util.AngConfigManager
import com.network.naiyou.app.util.MessageUtil
import com.network.naiyou.app.util.MmkvManager
import com.network.naiyou.app.util.SingBoxConfigUtil
import com.network.naiyou.data.model.bean.Node
import com.network.naiyou.ui.activity.MainActivity
import com.network.naiyou.ui.home
import com.network.naiyou.ui.fragment.idleUntil
import com.network.naiyou.ui.fragment.proxy.resId
import com.tencent.mmkv.MMKV
import io.nekohasekai.libbox.Libbox
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.ExecutorService
import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers

/** The sing-box path: connect from Home with a paid account, the notification's Stop, the widget. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnServiceBuilder::class])
class V2RayVpnServiceTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun paidAccount() {
        TestBackend.signInPaid()
        // The user has already allowed the app to run a VPN.
        ShadowVpnService.setPrepareResult(null)
    }

    /** Runs the service start that the app asked the system for. */
    private fun runStartedService(): ServiceController<V2RayVpnService> {
        var started: Intent? = null
        idleUntil { shadowOf(app).nextStartedService?.also { started = it } != null }
        assertEquals(V2RayVpnService::class.java.name, started!!.component!!.className)
        val service = Robolectric.buildService(V2RayVpnService::class.java, started).create().startCommand(0, 1)
        idleUntil { V2RayServiceManager.isRunning }
        return service
    }

    @Test
    fun paidConnectRunsTheVpnThroughLibboxAndTheNotificationsStopEndsIt() {
        V2RayServiceManager.settingsStorage.encode("pref_prefer_ipv6", true)
        ShadowVpnServiceBuilder.routes.clear()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val home = activity.home()
        val view = home.requireView()
        view.findViewById<View>(R.id.btnswit).performClick()

        // authUser lets the account on, Home applies the node it was given, and MainActivity
        // starts the VPN service, whose core reports started (31).
        val service = runStartedService()
        idleUntil { view.findViewById<TextView>(R.id.status_text).text == "连接完成" }
        // With IPv6 preferred the tun has an IPv6 address, and all IPv6 goes through it too.
        assertTrue(ShadowVpnServiceBuilder.routes.toString(), "::/0" in ShadowVpnServiceBuilder.routes)
        // On connect Home asks for a delay test (6); the answer (61) carries the text and the time.
        idleUntil {
            shadowOf(app).broadcastIntents.any { it.getIntExtra("key", 0) == 61 && it.getSerializableExtra("content") is Pair<*, *> }
        }
        // The core's status reports reach Home as traffic (key 8).
        idleUntil { view.findViewById<TextView>(resId("tv_upload_speed")).text.startsWith("↑ ") }

        // A routing-mode change (5, as the Me screen sends it) switches the running core's mode.
        V2RayServiceManager.settingsStorage.encode("pref_routing_mode", ERoutingMode.GLOBAL_PROXY.value)
        MessageUtil.sendMsg2Service(app, 5, "")
        idleUntil { V2RayServiceManager.commandServer?.clashMode == "Global" }

        val stop = shadowOf(service.get()).lastForegroundNotification.actions.single()
        assertEquals(app.getString(R.string.notification_action_stop_v2ray), stop.title)
        stop.actionIntent.send()
        idleUntil { view.findViewById<TextView>(R.id.status_text).text == "停止成功" }
        idleUntil { !V2RayServiceManager.isRunning }
        service.destroy()
    }

    @Test
    fun theWidgetStartsTheVpnWhenOffShowsItAndStopsItWhenOn() {
        AngConfigManager.importConfig(runBlocking { getApiService().getnode(1) }.data[0], "", null)
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val widget = widgets.createWidget(WidgetProvider::class.java, R.layout.widget_switch)
        // The service's latest state broadcast, handed to the widget (Robolectric gives manifest
        // receivers a context whose widget manager holds no widgets).
        val shown = {
            val state = shadowOf(app).broadcastIntents.last { it.action == "com.work.naiyou.action.activity" && it.getIntExtra("key", 0) != 8 }
            WidgetProvider().onReceive(app, state)
            shadowOf(widgets.getViewFor(widget).background).createdFromResId
        }
        val click = Intent(app, WidgetProvider::class.java).setAction("com.work.naiyou.action.widget.click")

        app.sendBroadcast(click)
        val service = runStartedService()
        idleUntil { shown() == R.drawable.ic_rounded_corner_theme }

        app.sendBroadcast(click)
        idleUntil { !V2RayServiceManager.isRunning && shown() == R.drawable.ic_rounded_corner_grey }
        service.destroy()
        assertFalse(V2RayServiceManager.shouldRun())
    }

    @Test
    fun aConfigTheCoreRejectsLeavesNoCommandServerOpen() {
        AngConfigManager.importConfig(runBlocking { getApiService().getnode(1) }.data[0].copy(type = "custom"), "", null)
        MMKV.mmkvWithID("SERVER_RAW", MMKV.MULTI_PROCESS_MODE).encode(MmkvManager.selectedGuid(), """{"outbounds":[{"tag":"proxy"}]}""")
        val service = Robolectric.buildService(V2RayVpnService::class.java, Intent()).create().startCommand(0, 1)
        assertFalse(V2RayServiceManager.isRunning)
        // The next start can listen: the rejected one closed its server.
        Libbox.newCommandServer(null, null).apply { start(); close() }
        service.destroy()
    }

    @Test
    fun aRealPingRequestIsAnsweredWithItsConfigsDelay() {
        ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")).use { listener ->
            val config = """{"outbounds":[{"type":"trojan","server":"127.0.0.1","server_port":${listener.localPort}}]}"""
            val request = Intent(app, ProxyTestService::class.java).putExtra("key", 7).putExtra("content", Pair("guid-1", config))
            val service = Robolectric.buildService(ProxyTestService::class.java, request).create().startCommand(0, 1)
            idleUntil {
                shadowOf(app).broadcastIntents.any {
                    val answer = it.getSerializableExtra("content") as? Pair<*, *>
                    it.getIntExtra("key", 0) == 71 && answer?.first == "guid-1" && (answer.second as Long) > 0
                }
            }
            // Destroying the service ends its ping pool.
            val scope = ReflectionHelpers.getField<Lazy<CoroutineScope>>(service.destroy().get(), "realTestScope\$delegate").value
            assertTrue(((scope.coroutineContext[ContinuationInterceptor] as ExecutorCoroutineDispatcher).executor as ExecutorService).isShutdown)
        }
    }

    /** The sing-box config the service builds for an imported node: its TLS and the user's IP rules. */
    @Test
    fun nodesWithoutAServerNameKeepVerifiedTlsAndAnIpv6RuleCoversOneAddress() {
        val nodes = runBlocking { getApiService().getnode(1) }.data
        val configOf = { node: Node ->
            AngConfigManager.importConfig(node, "", null)
            JsonParser.parseString(SingBoxConfigUtil.getSingBoxConfig(app, MmkvManager.selectedGuid()!!).content).asJsonObject
        }
        val tlsOf = { node: Node -> configOf(node).getAsJsonArray("outbounds")[0].asJsonObject.getAsJsonObject("tls") }
        // The VLESS node runs over REALITY, the AnyTLS one over TLS; both with their names left blank.
        val vless = tlsOf(nodes[0].copy(v2_sni = ""))
        assertTrue(vless.get("enabled").asBoolean && vless.getAsJsonObject("reality").get("enabled").asBoolean)
        assertFalse(tlsOf(nodes[4].copy(sni = "", v2_sni = "")).has("insecure"))

        V2RayServiceManager.settingsStorage.encode("pref_v2ray_routing_direct", "2001:db8::1,192.0.2.1")
        val rules = configOf(nodes[1]).getAsJsonObject("route").getAsJsonArray("rules")
        assertTrue(rules.any { it.asJsonObject.get("ip_cidr")?.toString() == """["2001:db8::1/128","192.0.2.1/32"]""" })
    }
}
