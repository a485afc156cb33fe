package com.network.naiyou.ui.fragment.proxy

import android.os.Bundle
import android.os.Looper.getMainLooper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.network.naiyou.R
import com.network.naiyou.ui.fragment.idleUntil
import com.network.naiyou.TestBackend
import com.network.naiyou.app.network.getApiService
import com.network.naiyou.app.util.AngConfigManager
import com.network.naiyou.app.util.MmkvManager
import com.network.naiyou.app.util.PolicyManager
import com.network.naiyou.bg.ProxyServiceManager
import com.network.naiyou.bg.ProxyVpnService
import com.network.naiyou.bg.kernel.config.ProxyStateParser
import com.network.naiyou.waitUntil
import com.network.naiyou.app.util.GroupSelectionStore
import com.network.naiyou.ui.adapter.ProxyRow
import com.network.naiyou.data.model.bean.Node
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.util.ReflectionHelpers

/** Logs the seed account in against the back-end stand-in, as the login screen stores it. */
internal fun signIn() {
    TestBackend.signIn()
    storeNodesAndPolicy()
}

/** Stores the back end's nodes and policy, as once Home has loaded; the nodes. */
internal fun storeNodesAndPolicy(): List<Node> {
    // PolicyManager.refresh skips calls within 5 s of the last one on the (fake) clock; that time
    // outlives a test, while each test's clock starts anew.
    ReflectionHelpers.setStaticField(PolicyManager::class.java, "lastRefreshAt", Long.MIN_VALUE / 2)
    val nodes = runBlocking { getApiService().getnode(1) }.data!!
    AngConfigManager.importAllNodes(nodes)
    runBlocking { PolicyManager.refresh() }
    return nodes
}

/** Ids of the nav graph (R.java holds only what the app's code names). */
internal fun resId(name: String, type: String = "id"): Int {
    val app = RuntimeEnvironment.getApplication()
    return app.resources.getIdentifier(name, type, app.packageName).also { check(it != 0) { name } }
}

/** Opens [destination] of the app's nav graph in an activity with the app theme. */
internal fun openScreen(destination: Int, args: Bundle? = null): Pair<AppCompatActivity, NavController> {
    val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
    controller.get().setTheme(R.style.AppTheme)
    val activity = controller.setup().get()
    val host = NavHostFragment()
    activity.supportFragmentManager.beginTransaction()
        .add(android.R.id.content, host).setPrimaryNavigationFragment(host).commitNow()
    val nav = host.navController
    nav.setGraph(nav.navInflater.inflate(resId("nav_graph", "xml")).apply { startDestination = destination }, args)
    shadowOf(getMainLooper()).idle()
    return activity to nav
}

/**
 * Starts the Velo core on the stand-in libvelo the way the app does, after [signIn] stored the
 * nodes and policy: ProxyServiceManager.startCoreService, whose start of ProxyVpnService is run
 * here as the system would.
 */
internal fun startVeloCore(): ServiceController<ProxyVpnService> {
    val app = RuntimeEnvironment.getApplication()
    ProxyServiceManager.startCoreService(app)
    val started = shadowOf(app).nextStartedService
    val service = Robolectric.buildService(ProxyVpnService::class.java, started).create().startCommand(0, 1)
    waitUntil(30_000) { ProxyServiceManager.coreRunning }
    return service
}

/** Stops the core as the app does (key 4, then stopService) and waits until it is down. */
internal fun stopVeloCore(service: ServiceController<ProxyVpnService>) {
    ProxyServiceManager.stopCoreService(RuntimeEnvironment.getApplication())
    waitUntil { !ProxyServiceManager.coreRunning && !ProxyServiceManager.kernel.running }
    service.destroy()
}

/** The rows the groups screen shows. */
internal fun AppCompatActivity.proxyRows(): List<ProxyRow> {
    @Suppress("UNCHECKED_CAST")
    return (findViewById<RecyclerView>(R.id.proxy_recycler).adapter as? com.network.naiyou.ui.adapter.ProxyGroupAdapter)
        ?.data.orEmpty()
}

internal fun AppCompatActivity.header(group: String): ProxyRow.Header? =
    proxyRows().filterIsInstance<ProxyRow.Header>().firstOrNull { it.group.name == group }

/** Clicks the view [id] inside the list row at [position], scrolled into view first. */
internal fun AppCompatActivity.clickInRow(position: Int, id: Int) {
    val recycler = findViewById<RecyclerView>(R.id.proxy_recycler)
    recycler.scrollToPosition(position)
    shadowOf(getMainLooper()).idle()
    val row = recycler.findViewHolderForAdapterPosition(position)?.itemView
    assertNotNull("row $position is laid out", row)
    row!!.findViewById<View>(id).performClick()
    shadowOf(getMainLooper()).idle()
}

@RunWith(RobolectricTestRunner::class)
class ProxyGroupFragmentTest {

    @Before
    fun setUp() = signIn()

    @Test
    fun listsTheServersPolicyGroupsAndKeepsAPickWhileTheServiceIsOff() {
        val (activity, _) = openScreen(resId("proxyGroupFragment"))
        // Nodes and policy come from the back end; the groups are those of its policy.
        idleUntil { activity.header("流媒体") != null }
        val headers = activity.proxyRows().filterIsInstance<ProxyRow.Header>().map { it.group.name }
        assertEquals(listOf("节点选择", "自动选择", "手动", "亚洲", "流媒体"), headers)
        // 亚洲 is collapsible, so it starts collapsed with no member rows under it.
        assertTrue(activity.header("亚洲")!!.collapsed)

        val manual = activity.header("手动")!!.group
        val pick = manual.all[1]
        val position = activity.proxyRows().indexOfFirst {
            it is ProxyRow.Member && it.groupName == "手动" && it.info.name == pick
        }
        activity.clickInRow(position, R.id.node_root)
        assertEquals(pick, GroupSelectionStore.get("手动"))
        idleUntil { activity.header("手动")!!.group.now == pick }
        // 手动 is the manual group and a member of the default group, which follows it.
        assertEquals("手动", activity.header("节点选择")!!.group.now)
    }

    @Test
    fun groupTestMeasuresATcpConnectToEachMember() {
        val (activity, _) = openScreen(resId("proxyGroupFragment"))
        idleUntil { activity.header("手动") != null }
        val (listener, node) = TestBackend.listenOnANode()
        listener.use {
            val headerAt = activity.proxyRows().indexOfFirst { it is ProxyRow.Header && it.group.name == "手动" }
            activity.clickInRow(headerAt, R.id.header_test)
            val members = { activity.proxyRows().filterIsInstance<ProxyRow.Member>().filter { it.groupName == "手动" } }
            idleUntil { members().first { it.info.name == node }.info.delayMs != null }
            // DIRECT has no address and is not probed.
            assertNull(members().first { it.info.name == "DIRECT" }.info.delayMs)
        }
    }

    @Test
    fun aNodeRefreshKeepsEachNodesGuidByNameAndTellsWhetherAnythingChanged() {
        val nodes = runBlocking { getApiService().getnode(1) }.data!!
        AngConfigManager.importAllNodes(nodes)
        val guids = MmkvManager.decodeServerList()
        assertEquals(5, guids.size)
        assertFalse(AngConfigManager.importAllNodes(nodes))
        // A node that left the list drops out; the others keep their guids.
        assertTrue(AngConfigManager.importAllNodes(nodes.drop(1)))
        assertEquals(guids.drop(1), MmkvManager.decodeServerList())
        AngConfigManager.importAllNodes(nodes)
    }

    @Test
    fun withTheServiceRunningAPickReachesTheCore() {
        val service = startVeloCore()
        try {
            val (activity, _) = openScreen(resId("proxyGroupFragment"))
            idleUntil { activity.header("手动") != null }
            val pick = activity.header("手动")!!.group.all.last { it != "DIRECT" }
            val position = activity.proxyRows().indexOfFirst {
                it is ProxyRow.Member && it.groupName == "手动" && it.info.name == pick
            }
            activity.clickInRow(position, R.id.node_root)
            // The service answers the switch with the core's state (key 131).
            idleUntil { ProxyStateParser.parse(ProxyServiceManager.kernel.proxiesJson())["手动"]?.now == pick }
            idleUntil { activity.header("手动")!!.group.now == pick }
            assertEquals("手动", ProxyStateParser.parse(ProxyServiceManager.kernel.proxiesJson())["节点选择"]?.now)
        } finally {
            stopVeloCore(service)
        }
    }
}
