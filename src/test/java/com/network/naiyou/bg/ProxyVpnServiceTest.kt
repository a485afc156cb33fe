package com.network.naiyou.bg

import android.content.Intent
import com.dalvetia.core.VeloCore
import com.network.naiyou.TestBackend
import com.network.naiyou.app.dto.ERoutingMode
import com.network.naiyou.app.network.AccountChecks
import com.network.naiyou.app.util.AngConfigManager
import com.network.naiyou.app.util.CacheUtil
import com.network.naiyou.app.util.MessageUtil
import com.network.naiyou.app.util.MmkvManager
import com.network.naiyou.bg.kernel.config.KernelConfigRenderer
import com.network.naiyou.waitUntil
import com.network.naiyou.ui.fragment.proxy.storeNodesAndPolicy
import com.tencent.mmkv.MMKV
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config

/** The Velo service path: ProxyVpnService runs the tunnel on the stand-in libvelo core. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnServiceBuilder::class, ShadowTunDescriptor::class])
class ProxyVpnServiceTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private var service: ServiceController<ProxyVpnService>? = null

    /** Nodes and policy from the back end and a picked node, as Home leaves them. */
    private fun nodesAndPick() {
        AngConfigManager.importConfig(storeNodesAndPolicy()[0], "", null)
    }

    /**
     * ProxyServiceManager.startTunnel, then the service start that the system would run, until the
     * tunnel's 31 is sent (isRunning is set just before it, so a later wait for 31 could take it).
     */
    private fun startTunnel(): ServiceController<ProxyVpnService> {
        ProxyServiceManager.startTunnel(app)
        val started = shadowOf(app).nextStartedService
        val from = shadowOf(app).broadcastIntents.size
        return Robolectric.buildService(ProxyVpnService::class.java, started).create().startCommand(0, 1)
            .also { service = it; answer(31, from) }
    }

    /** The content of the first UI message [key] sent after [from] broadcasts. */
    private fun answer(key: Int, from: Int, timeoutMs: Long = 30_000): String {
        var content: String? = null
        waitUntil(timeoutMs) {
            shadowOf(app).broadcastIntents.drop(from).firstOrNull { it.getIntExtra("key", 0) == key }
                ?.also { content = it.getSerializableExtra("content") as String } != null
        }
        return content!!
    }

    /** Sends [key] to the service as the screens do and returns its answer [reply]. */
    private fun ask(key: Int, content: String, reply: Int): String {
        val from = shadowOf(app).broadcastIntents.size
        MessageUtil.sendMsg2Service(app, key, content)
        return answer(reply, from)
    }

    private fun coreStatus() = JSONObject(ask(1006, "", 1007)).getJSONObject("status")

    @After
    fun stop() {
        ProxyServiceManager.stopCoreService(app)
        waitUntil { !ProxyServiceManager.isRunning && !ProxyServiceManager.kernel.running }
        service?.destroy()
    }

    @Test
    fun aPaidAccountGetsTheTunnelOnTheRenderedConfAndKey4StopsIt() {
        TestBackend.signInPaid()
        nodesAndPick()
        startTunnel()
        // 1006 -> 1007: the core runs the conf the app rendered, with the tunnel attached.
        val status = coreStatus()
        assertTrue(status.getBoolean("tunEnabled"))
        assertTrue(File(status.getString("configPath")).readText().contains(MmkvManager.selectedNodeName(MmkvManager.selectedGuid())!!))

        MessageUtil.sendMsg2Service(app, 4, "")
        waitUntil { !ProxyServiceManager.isRunning && !ProxyServiceManager.kernel.running }
        assertFalse(ProxyServiceManager.shouldRun())
    }

    @Test
    fun aServerNamedLikeABuiltinOutboundIsRenamedInTheConf() {
        TestBackend.signIn()
        nodesAndPick()
        val guid = MmkvManager.selectedGuid()!!
        MmkvManager.encodeServerConfig(guid, MmkvManager.decodeServerConfig(guid)!!.apply { remarks = "DIRECT" })
        assertEquals("DIRECT (2)", KernelConfigRenderer.render(app, forDisplay = true)!!.guidToName[guid])
    }

    @Test
    fun anUnpaidAccountIsRefusedTheTunnel() {
        TestBackend.signIn()
        nodesAndPick()
        // The account check learns that the plan has run out (445).
        AccountChecks.refresh()
        waitUntil { CacheUtil.userinfo?.statusRet == 445 }
        ProxyServiceManager.startTunnel(app)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun restartReloadAndGroupTestAnswerFromTheCore() {
        TestBackend.signInPaid()
        nodesAndPick()
        startTunnel()
        // 1005: the kernel restarts and the tunnel comes back (31 again).
        val from = shadowOf(app).broadcastIntents.size
        val sent = System.currentTimeMillis()
        MessageUtil.sendMsg2Service(app, 1005, "")
        answer(31, from)
        assertTrue(coreStatus().getLong("uptimeMs") <= System.currentTimeMillis() - sent)

        // 5: the conf is rendered again and reloaded, here with the routing mode changed.
        MMKV.mmkvWithID("SETTING", MMKV.MULTI_PROCESS_MODE).encode("pref_routing_mode", ERoutingMode.GLOBAL_PROXY.value)
        MessageUtil.sendMsg2Service(app, 5, "")
        waitUntil { coreStatus().getString("mode") == "global" }

        // 1008 -> 1009: each member of the group is measured; the stand-in reaches none.
        val result = JSONObject(ask(1008, "手动", 1009))
        assertEquals("手动", result.getString("group"))
        val delays = result.getJSONObject("delays")
        assertTrue(delays.length() > 0 && delays.keys().asSequence().all { delays.getInt(it) <= 0 })
    }

    @Test
    fun theCorePausesWhileTheScreenIsOffAndComesBackAfterACrash() {
        TestBackend.signInPaid()
        nodesAndPick()
        startTunnel()
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        waitUntil { coreStatus().getBoolean("paused") }
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        waitUntil { !coreStatus().getBoolean("paused") }

        // The core ends by itself: after the back-off the tunnel is started again.
        val from = shadowOf(app).broadcastIntents.size
        VeloCore.stop()
        assertEquals("内核重启中…", answer(5, from))
        answer(31, from)
        assertTrue(ProxyServiceManager.kernel.running)
    }

    @Test
    fun anAccountDisabledWhileConnectedStopsTheTunnel() {
        val email = TestBackend.signInPaid()
        nodesAndPick()
        startTunnel()
        TestBackend.disable(email)
        // The account check finds the account disabled and tells the service (133).
        val from = shadowOf(app).broadcastIntents.size
        AccountChecks.refresh()
        answer(41, from)
        waitUntil { !ProxyServiceManager.isRunning }
    }
}
