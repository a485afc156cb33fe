/*
 * Runs Home, the node list and node search against TestBackend, signed in before each test. Each
 * screen is opened either alone in a ScreenHostActivity through show, or inside a full
 * MainActivity, where tab and screen read the nav host's current destination. The looper is
 * stepped with waitUntil until the network results land. The tests then check dialogs, stored
 * MmkvManager state and the adapter data.
 */
package com.network.naiyou.ui

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.network.naiyou.R
import com.network.naiyou.TestBackend
import com.network.naiyou.app.App
import com.network.naiyou.app.util.MmkvManager
import com.network.naiyou.ui.activity.MainActivity
import com.network.naiyou.ui.adapter.NodeAdapter
import com.network.naiyou.ui.fragment.home.HomeFragment
import com.network.naiyou.ui.fragment.hostScreen
import com.network.naiyou.ui.fragment.idleUntil
import com.network.naiyou.ui.fragment.node.NodeFragment
import com.network.naiyou.ui.fragment.node.NodeSearchFragment
import com.network.naiyou.waitUntil
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog

/** The tab [F] inside MainActivity's main screen, once it is resumed. */
internal inline fun <reified F : Fragment> MainActivity.tab(): F {
    lateinit var tab: F
    // Steps the looper until the nav host's current screen has a resumed child of type F. The
    // reified F is what lets the safe cast pick the child out by type.
    idleUntil {
        supportFragmentManager.findFragmentById(R.id.host_fragment)!!.childFragmentManager.primaryNavigationFragment
            ?.childFragmentManager?.fragments?.firstNotNullOfOrNull { it as? F }
            ?.takeIf { it.isResumed }?.also { tab = it } != null
    }
    return tab
}

/** The Home tab inside MainActivity's main screen, once it is resumed. */
internal fun MainActivity.home(): HomeFragment = tab()

/** Home (sysconfig, node title, connect) and the node list and search, on the back-end stand-in. */
@RunWith(RobolectricTestRunner::class)
class HomeAndNodesTest {

    @Before
    fun login() = TestBackend.signIn()

    // Hosts the fragment alone and waits until it is resumed, so its view and view model can be
    // used right away.
    private fun <F : Fragment> show(fragment: F): F {
        hostScreen(fragment)
        waitUntil { fragment.isResumed }
        return fragment
    }

    // The fragment that MainActivity's nav host is showing now, which is null while no destination
    // is up.
    private fun MainActivity.screen() =
        supportFragmentManager.findFragmentById(R.id.host_fragment)!!.childFragmentManager.primaryNavigationFragment

    // True when any AlertDialog shown in this test is still showing and its message contains text.
    private fun dialogSaying(text: String) = ShadowDialog.getShownDialogs().any {
        it is AlertDialog && it.isShowing && shadowOf(it).message?.toString()?.contains(text) == true
    }

    @Test
    fun homeLoadsSysconfigAndConnectUnpaidGetsBuyPlanAnswer() {
        val home = show(HomeFragment())
        // The connect check below needs the sysconfig loaded first.
        waitUntil { App.appViewModelInstance.sysconfig.value != null }

        home.requireView().findViewById<android.view.View>(R.id.btnswit).performClick()
        waitUntil { dialogSaying("购买") }
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // An unpaid account gets the buy-plan dialog instead, and no service is started.
        assertNull(app.nextStartedService)
        assertEquals("未连接", home.mViewModel.connect_status.get())
        val answer = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("跳转购买", answer.getButton(DialogInterface.BUTTON_POSITIVE).text)
        answer.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The shop opens at the back end's entry address, which carries no password.
        waitUntil { shadowOf(home.requireActivity()).peekNextStartedActivity()?.dataString == "https://www.naiyou.example/user/shop" }
    }

    @Test
    fun updateCheckPromptsOnceAndOnlyForANewerVersion() {
        // ShadowDialog keeps every dialog shown in this test, so this counts every update prompt
        // so far, not only the newest one.
        val prompts = { ShadowDialog.getShownDialogs().count { it is AlertDialog && shadowOf(it).title == "更新提示" } }
        // Waits until this Home instance has its update check result, whether or not a prompt
        // follows.
        val checked = { home: HomeFragment -> waitUntil { home.requesthomeViewModel.appupdateResult.value != null } }
        // The back end's "1.0.0" is the app's own "1.0".
        checked(show(HomeFragment()))
        assertEquals(0, prompts())

        val versions = TestBackend.server.dataDir().resolve("version.json")
        val given = Files.readString(versions)
        // "1.2" is newer than the app's "1.0", so the next checks should prompt.
        Files.writeString(versions, given.replace("\"1.0.0\"", "\"1.2\""))
        try {
            checked(show(HomeFragment()))
            // The second Home also gets a result, but the count stays at 1: the prompt is shown
            // only once.
            checked(show(HomeFragment()))
            assertEquals(1, prompts())
        } finally {
            // Puts the seed file back even when an assertion fails, so later tests read "1.0.0".
            Files.writeString(versions, given)
        }
    }

    @Test
    fun aNodePickedInTheListIsAppliedOnHome() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The node button on Home leads to the NodeFragment destination.
        activity.home().requireView().findViewById<View>(R.id.btn_node).performClick()
        lateinit var list: NodeFragment
        waitUntil { activity.screen()?.let { it as? NodeFragment }?.also { list = it }?.isResumed == true }
        val recycler = list.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // Row 1 has to be laid out before it can be clicked.
        waitUntil { recycler.findViewHolderForAdapterPosition(1) != null }
        val node = (recycler.adapter as NodeAdapter).data[1]
        recycler.findViewHolderForAdapterPosition(1)!!.itemView.performClick()

        // Back on Home, the pick is shown and becomes the selected server config.
        val home = activity.home()
        waitUntil { home.view?.findViewById<TextView>(R.id.node_title)?.text == node.name }
        // The picked node's name is also the remarks of the server config that is now selected.
        assertEquals(node.name, MmkvManager.decodeServerConfig(MmkvManager.selectedGuid()!!)?.remarks)
        // The pick runs authUser again: the unpaid account gets the app's buy-plan answer.
        waitUntil { dialogSaying("购买") }
    }

    @Test
    fun nodeListPutsFavouritesFirstTogglesThemAndFeedsSearch() {
        // Marked as a favourite before the list opens, so it sorts to the top even though other
        // nodes precede it.
        MmkvManager.addToCollection("日本 01")
        val list = show(NodeFragment())
        val recycler = list.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil { (recycler.adapter as NodeAdapter).data.isNotEmpty() }
        val adapter = recycler.adapter as NodeAdapter
        assertEquals("日本 01", adapter.data[0].name)

        waitUntil { recycler.findViewHolderForAdapterPosition(1) != null }
        val second = adapter.data[1].name
        recycler.findViewHolderForAdapterPosition(1)!!.itemView
            .findViewById<android.view.View>(R.id.favorite_button).performClick()
        assertTrue(MmkvManager.isCollected(second))

        val search = show(NodeSearchFragment())
        // Setting the text alone fills the search results; no looper step is needed before reading
        // them.
        search.requireView().findViewById<TextView>(R.id.search_input).text = "日本"
        val results = (search.requireView().findViewById<RecyclerView>(R.id.search_recycler).adapter as NodeAdapter).data
        assertTrue(results.isNotEmpty() && results.all { it.name.contains("日本") })
    }

    @Test
    fun tcpPingAllShowsEachNodesConnectTime() {
        val list = show(NodeFragment())
        val recycler = list.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        val adapter = recycler.adapter as NodeAdapter
        // The back end lists five nodes.
        waitUntil { adapter.data.size == 5 }
        // A second fill of the test list while the first still runs leaves each node in it once.
        waitUntil { list.mViewModel.isRequest.value == 1 }
        var fills = 0
        // observeForever delivers the current value at once, so fills starts at 1, and the two
        // fills below bring it to 3.
        list.mViewModel.isRequest.observeForever { fills++ }
        repeat(2) { list.mViewModel.setTestConfig(ArrayList(adapter.data)) }
        waitUntil { fills == 3 }
        // After both fills, the test list holds each node once, in the adapter's order.
        assertEquals(adapter.data.map { it.name }, list.mViewModel.serversCache.map { it.config.remarks })
        val (listener, node) = TestBackend.listenOnANode()
        val names = TestBackend.NODE_NAMES
        // use closes the listener once the test is done.
        listener.use {
            list.onOptionsItemSelected(RoboMenuItem(R.id.tcpping))
            // A node that has not been tested yet reads as 0.
            val delay = { name: String -> MmkvManager.decodeServerAffiliationInfo(name)?.testDelayMillis ?: 0L }
            // Waits until the listened node has a positive time and every node has some result.
            waitUntil { delay(node) > 0 && names.all { delay(it) != 0L } }
            // Nothing listens on the other nodes' ports: they fail.
            assertTrue(names.filter { it != node }.all { delay(it) < 0 })
        }
    }
}
