/*
 * Tests the Me tab against TestBackend: the account card filled from userinfo, the expired-account
 * notice, logout with session revocation and the VPN guard, a re-login after logout, the routing
 * switch, and the sysconfig links. MeTabHost replaces the class of the nav graph's mainFragement
 * destination. This lets openMe() build a real NavHostFragment with only the Me tab under it,
 * reached through the nav host's primary fragment and that fragment's single child. The helpers
 * find the card's text views, rows by label, and the latest dialog message. userinfoRet() calls
 * the userinfo endpoint directly with a raw token to see whether the server still accepts it.
 */
package com.network.naiyou.ui.fragment.me

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.Navigation
import androidx.navigation.fragment.FragmentNavigator
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.JsonParser
import com.network.naiyou.R
import com.network.naiyou.TestBackend
import com.network.naiyou.app.App
import com.network.naiyou.app.network.getApiService
import com.network.naiyou.app.util.CacheUtil
import com.network.naiyou.app.util.VPNStatusManager
import com.network.naiyou.ui.activity.LoginActivity
import com.network.naiyou.ui.activity.MainActivity
import com.network.naiyou.ui.tab
import com.network.naiyou.viewmodel.request.RequestMeViewModel
import com.network.naiyou.waitUntil
import com.tencent.mmkv.MMKV
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import me.hgj.jetpackmvvm.state.ResultState
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Holds the Me tab the way MainFragement's pager does, as the mainFragement destination of the
 * app's nav graph, without the other tabs.
 */
class MeTabHost : Fragment() {
    /**
     * The frame takes the id mainViewpager, which is the container MeFragment is added under in
     * onViewCreated.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View =
        FrameLayout(inflater.context).apply { id = R.id.mainViewpager }

    override fun onViewCreated(view: View, state: Bundle?) {
        // Adds the tab only when none is present yet; a second add would leave two children and
        // make openMe's single() fail.
        if (childFragmentManager.findFragmentById(view.id) == null) {
            childFragmentManager.beginTransaction().add(view.id, MeFragment()).commit()
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class MeFragmentTest {

    private lateinit var activity: AppCompatActivity
    private lateinit var nav: NavHostFragment

    @Before
    fun backend() {
        TestBackend.start()
    }

    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    private fun openMe(): MeFragment {
        // A plain AppCompatActivity, so nothing but the nav host is on screen.
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        nav = NavHostFragment()
        // commitNow attaches the nav host synchronously, so its navController can be used on the
        // next lines; as primary navigation fragment it also receives back handling.
        activity.supportFragmentManager.beginTransaction()
            .add(android.R.id.content, nav).setPrimaryNavigationFragment(nav).commitNow()
        // R.java has no xml id for the graph (its R.navigation one is not what aapt gives)
        val graphId = activity.resources.getIdentifier("nav_graph", "xml", activity.packageName)
        // The graph is inflated by hand so the destination's class can be changed before the graph
        // is set.
        val graph = nav.navController.navInflater.inflate(graphId)
        (graph.findNode(R.id.mainFragement) as FragmentNavigator.Destination).setClassName(MeTabHost::class.java.name)
        // Setting the graph navigates to its start destination, which here must create the
        // MeTabHost that the next lines look for.
        nav.navController.graph = graph
        settle()
        // The nav host's primary fragment is the current destination's fragment; its single child
        // fragment is the tab.
        val tab = nav.childFragmentManager.primaryNavigationFragment!!
        return tab.childFragmentManager.fragments.single() as MeFragment
    }

    /** Name, expiry, traffic left and the refresh link of the account card. */
    private fun MeFragment.cardViews(): List<TextView> {
        // Every child of the card box is cast to TextView, so any other kind of child fails the
        // test here.
        val box = getMDatabind().statusMian.getChildAt(0) as ViewGroup
        return (0 until box.childCount).map { box.getChildAt(it) as TextView }
    }

    private fun MeFragment.card(): List<String> = cardViews().map { it.text.toString() }

    /** The row (its listener sits on the row) labelled [label]. */
    private fun MeFragment.row(label: String): View {
        // Searches depth-first in child order and returns the parent of the first exact label
        // match; the !! below fails the test if no label matches.
        fun find(v: View): View? = when {
            v is TextView && v.text.toString() == label -> v.parent as View
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        return find(requireView())!!
    }

    private fun shownMessage(): String? =
        ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() }

    private fun userinfoRet(token: String): Int {
        val request = Request.Builder().url(TestBackend.server.baseUrl() + "/api/client/v6/userinfo")
            .header("Authorization", "Bearer $token").build()
        // Goes straight to the server without the app's client, sending the token as a bearer
        // header and returning the ret field of the JSON body; use closes the response.
        return OkHttpClient().newCall(request).execute().use {
            JsonParser.parseString(it.body!!.string()).asJsonObject["ret"].asInt
        }
    }

    @Test
    fun meShowsTheAccountFromUserinfo() {
        // signInPaid returns the email of the account it signed in, which is the name the card
        // must show.
        val email = TestBackend.signInPaid()
        val me = openMe()

        // userinfo arrives asynchronously, so the test waits on the card's first entry before
        // comparing the whole card.
        waitUntil { me.card()[0] == email }
        assertEquals(listOf(email, "2099-01-01 00:00:00", "1.00TB", "刷新"), me.card())

        // Recorded as set: an earlier userinfo answer may still land after the click.
        val shown = mutableListOf<String>()
        me.getMViewModel().reTraffic.observeForever { shown += it }
        me.cardViews()[3].performClick()
        // dropWhile discards values before the first loading text, so the refresh link text must
        // come after it; this proves the click's own request finished rather than matching the
        // value set by the first load.
        waitUntil { "刷新" in shown.dropWhile { it != "正在刷新...." } }
    }

    @Test
    fun anUnpaidAccountGetsTheServersNotice() {
        TestBackend.signIn()
        val me = openMe()

        // The account signed in without paying gets the server's notice as a dialog, and the card
        // name stays empty.
        waitUntil { shownMessage() == "账号已到期，请购买套餐" }
        assertEquals("", me.card()[0])
    }

    @Test
    fun logoutRevokesTheSessionAndGoesToLogin() {
        TestBackend.signInPaid()
        val token = CacheUtil.getUserinfo()!!.access_token
        val me = openMe()
        // Fetched while still signed in so it can be replayed as a late userinfo answer once
        // logout has started.
        val user = runBlocking(Dispatchers.IO) { getApiService().getuserinfo() }.data

        // After the click, a userinfo success is pushed into the tab's RequestMeViewModel by hand;
        // logout must still clear the session despite it.
        me.row("退出登录").performClick()
        // A userinfo answer (the refresh's, or the first load's) lands before the logout's.
        ViewModelProvider(me)[RequestMeViewModel::class.java].userResult.value = ResultState.Success(user)

        // A null userinfo and a false isLogin show that the local session is gone; ret 402 for the
        // old token shows that the server no longer accepts it.
        waitUntil { CacheUtil.getUserinfo() == null }
        assertFalse(CacheUtil.isLogin())
        assertEquals(402, userinfoRet(token))
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        // the login screen is LoginActivity; Main's own navigation stays on its tabs
        assertEquals(R.id.mainFragement, nav.navController.currentDestination?.id)
    }

    @Test
    fun aLoginAfterLogoutLandsOnMainsTabsOnce() {
        TestBackend.signIn()
        val token = CacheUtil.getUserinfo()!!.access_token
        // The real MainActivity this time, with its own nav host and bottom bar.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
        // Selecting the bottom bar item shows the Me tab, which tab<MeFragment>() then finds.
        main.get().findViewById<BottomNavigationView>(R.id.mainBottom).selectedItemId = R.id.user_main
        settle()
        main.get().tab<MeFragment>().row("退出登录").performClick()
        // The login screen covers Main, which stays stopped until the login brings it back.
        val login = Robolectric.buildActivity(LoginActivity::class.java, shadowOf(main.get()).nextStartedActivity)
        main.pause().stop()
        // Waits until the server rejects the old token, so the logout has finished before the new
        // login starts.
        waitUntil { userinfoRet(token) == 402 }
        // setup() creates and resumes the login screen from the intent Main started on logout.
        login.setup()
        login.get().findViewById<EditText>(R.id.username_edit).setText(TestBackend.EMAIL)
        login.get().findViewById<EditText>(R.id.passwd_edit).setText(TestBackend.PASSWORD)
        login.get().findViewById<View>(R.id.login_button).performClick()
        // The login screen finishing is the signal that the login succeeded and Main was started.
        waitUntil { login.get().isFinishing }
        // MainActivity is singleTask: the login's start of it brings this one back.
        main.restart().newIntent(shadowOf(login.get()).nextStartedActivity).resume()
        settle()
        assertTrue(CacheUtil.isLogin())
        // Main must be back on its tab destination and must not have started anything further,
        // such as a second login screen.
        assertEquals(R.id.mainFragement, Navigation.findNavController(main.get(), R.id.host_fragment).currentDestination?.id)
        assertNull(shadowOf(main.get()).nextStartedActivity)
    }

    @Test
    fun logoutIsRefusedWhileTheVpnIsConnected() {
        TestBackend.signIn()
        val me = openMe()
        // Puts the shared VPNStatusManager into the connected status that the logout guard checks.
        VPNStatusManager.get().setStatus(4, "", "连接完成")
        try {
            me.row("退出登录").performClick()
            assertEquals("先断开链接在退出", shownMessage())
            assertTrue(CacheUtil.isLogin())
        } finally {
            // Reset in finally because the status lives in a shared instance and would otherwise
            // carry over into later tests.
            VPNStatusManager.get().setStatus(0, "", "未连接")
        }
    }

    @Test
    fun routingSwitchStoresTheModeAndTellsTheService() {
        val me = openMe()
        val settings = MMKV.mmkvWithID("SETTING", MMKV.MULTI_PROCESS_MODE)
        // The switch's title is the first child of the switch's parent layout.
        val title = (me.getMDatabind().modeSwitch.parent as ViewGroup).getChildAt(0) as TextView

        // Each click flips the mode: the first stores "0" and shows the global title, the second
        // stores "3" and shows the smart-routing title.
        me.getMDatabind().modeSwitch.performClick()
        settle()
        assertEquals("0", settings.decodeString("pref_routing_mode"))
        assertEquals("全局(代理全部流量)", title.text.toString())
        // Takes the last broadcast with the service action, so any sent earlier while the tab
        // opened are ignored.
        val sent = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents
            .last { it.action == "com.work.naiyou.action.service" }
        assertEquals(5, sent.getIntExtra("key", 0))

        me.getMDatabind().modeSwitch.performClick()
        settle()
        assertEquals("3", settings.decodeString("pref_routing_mode"))
        assertEquals("智能路由(绕行国内地址和局域网)", title.text.toString())
    }

    @Test
    fun linksOpenTheSysconfigPagesInTheBrowser() {
        TestBackend.signIn()
        val config = runBlocking(Dispatchers.IO) { getApiService().getconfig("", "") }.data
        // Published before openMe so the tab's links see the fetched sysconfig.
        App.appViewModelInstance.sysconfig.value = config
        val me = openMe()

        // The account's pages open at the back end's entry address, which carries no password.
        for ((label, page) in listOf("购买套餐" to "shop", "工单" to "ticket", "邀请返利" to "invite", "使用教程" to "profile")) {
            // Each row opens a VIEW intent at the backend's user page for its label; the wait
            // allows for the intent being started asynchronously.
            me.row(label).performClick()
            waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
            // nextStartedActivity also removes the intent, so the next label's wait starts from an
            // empty queue.
            val intent: Intent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals("https://www.naiyou.example/user/$page", intent.dataString)
        }

        // The download row is checked with no wait and opens config.user_download.
        me.row("下载客户端").performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(config.user_download, intent.dataString)
    }
}
