/*
 * Tests VeloSettingsFragment pages and the editors under them. The tests cover stored values shown
 * as row summaries, edits saved through dialogs and checked by validators, and a kernel restart
 * when a changed screen is left. They also cover the DNS group editor, the GeoIP download, reset
 * by long press, local proxy profiles with import, copy, delete and front proxies, and the
 * drag-sortable rules list. dialog() takes the latest dialog, and press() clicks one of its
 * buttons and then idles the looper so the click's handler runs. restarts() collects the service
 * broadcasts with key 1005, which must appear only after a dirty screen is left.
 */
package com.network.naiyou.ui.fragment.me

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Looper.getMainLooper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView
import com.network.naiyou.R
import com.network.naiyou.app.util.MessageUtil
import com.network.naiyou.bg.ProxyServiceManager
import com.network.naiyou.bg.kernel.config.KernelConfigRenderer
import com.network.naiyou.bg.kernel.velo.DnsGroup
import com.network.naiyou.bg.kernel.velo.DnsRouting
import com.network.naiyou.bg.kernel.velo.DnsRule
import com.network.naiyou.bg.kernel.velo.LocalProxyImport
import com.network.naiyou.bg.kernel.velo.LocalProxyProfiles
import com.network.naiyou.bg.kernel.velo.VeloGeo
import com.network.naiyou.bg.kernel.velo.VeloSettings
import com.network.naiyou.databinding.IncludeToolbarBinding
import com.network.naiyou.ui.fragment.proxy.openScreen
import com.network.naiyou.ui.fragment.proxy.resId
import com.network.naiyou.ui.fragment.idleUntil
import com.network.naiyou.ui.fragment.textsUnder
import com.network.naiyou.ui.fragment.viewsUnder
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class VeloSettingsFragmentTest {

    /**
     * A getter, so each use fetches the application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // The dirty flag lives in an object that outlasts one test.
        VeloSettingsFragment.dirty = false
    }

    /**
     * openScreen returns a pair that the tests destructure as the activity and its nav controller.
     */
    private fun open(page: String) = openScreen(resId("veloSettingsFragment"), VeloSettingsFragment.args(page))

    /** The settings row titled [title]. */
    private fun AppCompatActivity.row(title: String): View =
        viewsUnder(window.decorView).first { it.id == R.id.title && (it as TextView).text == title }
            .parent.parent as View

    /**
     * The summary sits in the same row as the title; an overridden value shows as the value
     * followed by · 已覆写.
     */
    private fun AppCompatActivity.summary(title: String) =
        row(title).findViewById<TextView>(R.id.summary).text.toString()

    /**
     * The cast fails if the latest dialog is not an AppCompat AlertDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Takes the first EditText in the dialog, which is the input of the single-field editors.
     */
    private fun AlertDialog.field(): EditText = viewsUnder(window!!.decorView).filterIsInstance<EditText>().first()

    private fun AlertDialog.press(which: Int) {
        getButton(which).performClick()
        // Idles so that anything the click posts to the main looper runs before the test
        // continues.
        shadowOf(getMainLooper()).idle()
    }

    /** Opens the edit dialog of row [title], types [value] and confirms. */
    private fun AppCompatActivity.enter(title: String, value: String): AlertDialog {
        // Returns the dialog even after confirming, so the error of a rejected value can still be
        // read from its field.
        row(title).performClick()
        return dialog().apply {
            field().setText(value)
            press(AlertDialog.BUTTON_POSITIVE)
        }
    }

    /**
     * Filters every broadcast sent so far, so the size is the total number of restarts requested
     * in the test.
     */
    private fun restarts() = shadowOf(app).broadcastIntents
        .filter { it.action == MessageUtil.ACTION_SERVICE && it.getIntExtra("key", 0) == 1005 }

    @Test
    fun eachPageShowsItsStoredValues() {
        // Overrides one key shown on each page; the advanced row has fixed text, and the geoip row
        // shows its address without the override mark.
        VeloSettings.store.encode("velo_test_url", "http://probe.example/204")
        VeloSettings.store.encode("velo_mtu", 1400)
        VeloSettings.store.encode("velo_fake_ip_range", "198.18.0.0/16")
        VeloSettings.store.encode("velo_geoip_url", "https://geo.example/Country.mmdb")
        val rows = mapOf(
            "basic" to ("测速地址" to "http://probe.example/204 · 已覆写"),
            "network" to ("MTU" to "1400 · 已覆写"),
            "dns" to ("Fake-IP 网段" to "198.18.0.0/16 · 已覆写"),
            "advanced" to ("规则管理" to "添加、编辑、删除和排序"),
            "geoip" to ("国家库下载地址" to "https://geo.example/Country.mmdb"),
        )
        // The page name is the assertion message, which identifies the page that failed.
        for ((page, row) in rows) assertEquals(page, row.second, open(page).first.summary(row.first))
        // The included toolbar is bound along with the screen.
        assertTrue(DataBindingUtil.getBinding<IncludeToolbarBinding>(open("basic").first.findViewById(R.id.toolbar)) != null)

        // Saved through VeloSettings.saveDns, after which each list page must show its entry: the
        // group's name and servers, and the rule's value and group.
        VeloSettings.saveDns(
            DnsRouting(
                groups = listOf(DnsGroup("海外", "1.1.1.1")),
                rules = listOf(DnsRule("DOMAIN-SUFFIX", "example.org", "海外")),
            ),
        )
        val lists = mapOf("dns_groups" to listOf("海外", "1.1.1.1"), "dns_rules" to listOf("example.org", "海外"))
        for ((page, texts) in lists) {
            val activity = open(page).first
            // The lists fill asynchronously, so the check idles until every expected text is
            // present.
            idleUntil { textsUnder(activity.window.decorView).containsAll(texts) }
        }
    }

    @Test
    fun aChangedValueIsSavedAndLeavingTheScreenRestartsTheKernel() {
        // Opens network from the advanced page's row and edits the value there.
        val (activity, nav) = open("advanced")
        activity.row("网络").performClick()
        shadowOf(getMainLooper()).idle()
        activity.enter("MTU", "1400")
        assertEquals(1400, VeloSettings.store.decodeInt("velo_mtu"))
        assertEquals("1400 · 已覆写", activity.summary("MTU"))
        // Saving alone requests no restart; leaving the screen requests exactly one.
        assertTrue(restarts().isEmpty())
        nav.navigateUp()
        shadowOf(getMainLooper()).idle()
        assertEquals(1, restarts().size)
    }

    @Test
    fun aBadValueIsRejectedAsItsValidatorSays() {
        // 100 is outside the validator's range, so the dialog stays open with the error on its
        // field, nothing is stored, and the screen is not marked dirty.
        val dialog = open("network").first.enter("MTU", "100")
        assertEquals("请输入 1280 到 9000 之间的整数", dialog.field().error.toString())
        assertTrue(dialog.isShowing)
        assertFalse(VeloSettings.isOverridden("velo_mtu"))
        assertFalse(VeloSettingsFragment.dirty)
    }

    @Test
    fun theDnsEditorAddsAGroupAndRefusesAnUpstreamItCannotProxy() {
        val activity = open("dns_groups").first
        idleUntil { "＋ 添加 DNS 组" in textsUnder(activity.window.decorView) }
        viewsUnder(activity.window.decorView).first { it is TextView && it.text == "＋ 添加 DNS 组" }.performClick()
        val dialog = dialog()
        // Destructures the first two EditTexts in order, name then servers.
        val (name, servers) = viewsUnder(dialog.window!!.decorView).filterIsInstance<EditText>()
        name.setText("foreign")
        servers.setText("8.8.8.8")
        // Through the default policy group a plain UDP upstream cannot be reached.
        viewsUnder(dialog.window!!.decorView).filterIsInstance<Spinner>().first().setSelection(1)
        // The upstream is refused: the error sits on the servers field, the dialog stays open, and
        // no group named foreign is saved.
        dialog.press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("经代理查询请选择 HTTPS 或 TCP 上游", servers.error.toString())
        assertTrue(VeloSettings.loadDns().groups.none { it.name == "foreign" })

        // An HTTPS upstream passes, so confirming the same dialog now saves the group.
        servers.setText("https://dns.google/dns-query")
        dialog.press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("https://dns.google/dns-query", VeloSettings.loadDns().groups.single { it.name == "foreign" }.servers)
        idleUntil { "foreign" in textsUnder(activity.window.decorView) }
    }

    @Test
    fun theGeoipPageDownloadsTheCountryDatabaseFromItsAddress() {
        // 256 KiB of bytes cycling through 0..255, so a truncated or reordered download fails
        // contentEquals.
        val data = ByteArray(256 * 1024) { it.toByte() }
        // Port 0 lets the system choose a free port, and the stored URL uses the port actually
        // bound.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Sends the full length and then the body; use closes the stream, which ends the exchange.
        server.createContext("/Country.mmdb") { ex -> ex.sendResponseHeaders(200, data.size.toLong()); ex.responseBody.use { it.write(data) } }
        server.start()
        try {
            VeloSettings.store.encode("velo_geoip_url", "http://127.0.0.1:${server.address.port}/Country.mmdb")
            val activity = open("geoip").first
            // The download starts from the row's action view, not from a click on the row.
            activity.row("国家库(Country.mmdb)").findViewById<View>(R.id.action).performClick()
            val file = VeloGeo.file(app, "Country.mmdb")
            // A finished download marks the screen dirty, so leaving it restarts the kernel.
            idleUntil { VeloSettingsFragment.dirty }
            assertTrue(file.readBytes().contentEquals(data))
        } finally {
            // stop(0) in finally shuts the server at once even when an assertion fails.
            server.stop(0)
        }
    }

    @Test
    fun aLongPressResetsARow() {
        VeloSettings.store.encode("velo_test_url", "http://probe.example/204")
        val activity = open("basic").first
        // performLongClick returns true only if a listener consumed the press.
        assertTrue(activity.row("测速地址").performLongClick())
        assertFalse(VeloSettings.isOverridden("velo_test_url"))
        // After the reset, the summary shows DEF_TEST_URL alone, with no override mark.
        assertEquals(VeloSettings.DEF_TEST_URL, activity.summary("测速地址"))
    }

    @Test
    fun aQuickImportedProxyIsEditedSavedAndRendered() {
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        // Quick import is fed from the clipboard with one link that carries the host, the port and
        // the name Beta.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "trojan://pw@beta.example.com:443#Beta"))
        val activity = open("profiles").first
        activity.row("快速导入").performClick()
        dialog().apply {
            press(AlertDialog.BUTTON_NEUTRAL)
            press(AlertDialog.BUTTON_POSITIVE)
        }
        // The import saves asynchronously, so the test waits for a profile before reading its row.
        idleUntil { LocalProxyProfiles.all().isNotEmpty() }
        assertEquals("beta.example.com:443", activity.summary("Beta"))

        // Kept to tell the editor apart from the import dialog, which stays the latest dialog
        // until the editor appears.
        val importDialog = dialog()
        activity.row("Beta").performClick()
        idleUntil { dialog() !== importDialog }
        // The editor sets its save button's listener once the dialog's show message has run.
        shadowOf(getMainLooper()).idle()
        dialog().apply {
            // The server field is found by its content description among the editor's EditTexts.
            viewsUnder(window!!.decorView).filterIsInstance<EditText>()
                .first { it.contentDescription == "服务器地址" }.setText("gamma.example.com")
            press(AlertDialog.BUTTON_POSITIVE)
        }
        assertEquals("gamma.example.com", LocalProxyProfiles.all().single().host)
        assertEquals("gamma.example.com:443", activity.summary("Beta"))
        // Saving starts the core on the new conf.
        assertEquals(ProxyServiceManager.ACTION_CORE, shadowOf(app).nextStartedService.action)
        // render builds the conf from the saved profiles; Beta's line must carry the new host.
        val conf = KernelConfigRenderer.render(app)!!.conf
        assertTrue(conf, conf.lines().any { it.startsWith("Beta") && "gamma.example.com" in it })
    }

    /** Long-presses the profile row [name] and picks [item] of its menu (重命名, 复制, 删除). */
    private fun AppCompatActivity.profileMenu(name: String, item: Int): AlertDialog {
        row(name).performLongClick()
        return dialog().apply {
            // The menu position doubles as the item id in the click.
            listView.performItemClick(null, item, item.toLong())
            shadowOf(getMainLooper()).idle()
        }
    }

    @Test
    fun aLocalProxyIsCopiedAndDeletedOnceNoLongerTheApiFront() {
        // The empty list passed to parse means no profile names are taken yet.
        LocalProxyProfiles.save(LocalProxyImport.parse("trojan://pw@beta.example.com:443#Beta", emptyList()).added)
        // Marks Beta as the API's front, which blocks its deletion.
        LocalProxyProfiles.apiFront = LocalProxyProfiles.all().single().id
        val activity = open("profiles").first

        // The front cannot be deleted while it is in use.
        activity.profileMenu("Beta", 2)
        assertEquals("请先更换节点的前置代理", ShadowToast.getTextOfLatestToast())
        // Cleared so the copy and the later delete can go through.
        LocalProxyProfiles.apiFront = null

        // A copy opens in the editor under a free name and is saved beside the original.
        val menu = activity.profileMenu("Beta", 1)
        // The copy opens in a new editor dialog; idling lets its save listener be set before
        // confirming.
        idleUntil { dialog() !== menu }
        shadowOf(getMainLooper()).idle()
        dialog().press(AlertDialog.BUTTON_POSITIVE)
        // The copy is saved under the original's name plus 的副本, listed after the original.
        assertEquals(listOf("Beta", "Beta 的副本"), LocalProxyProfiles.all().map { it.name })

        activity.profileMenu("Beta", 2)
        // Delete asks for confirmation, and confirming removes only the original.
        dialog().press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(listOf("Beta 的副本"), LocalProxyProfiles.all().map { it.name })
    }

    @Test
    fun aLocalProxyGoesThroughAnotherAsItsFrontWhichThenCannotBeDeleted() {
        // Two links separated by a newline give two profiles, Front and Beta.
        LocalProxyProfiles.save(LocalProxyImport.parse("socks5://front.example.com:1080#Front\ntrojan://pw@beta.example.com:443#Beta", emptyList()).added)
        val activity = open("profiles").first
        activity.row("Beta").performClick()
        idleUntil { ShadowDialog.getLatestDialog() != null }
        shadowOf(getMainLooper()).idle()
        dialog().apply {
            val front = viewsUnder(window!!.decorView).filterIsInstance<Spinner>().first { it.contentDescription == "前置代理" }
            // Selects the entry whose text contains Front, whatever its position in the spinner.
            front.setSelection((0 until front.count).first { "Front" in front.getItemAtPosition(it).toString() })
            press(AlertDialog.BUTTON_POSITIVE)
        }
        val conf = KernelConfigRenderer.render(app)!!.conf
        // In the rendered conf, the front shows on Beta's line as underlying-proxy=Front.
        assertTrue(conf, conf.lines().any { it.startsWith("Beta") && "underlying-proxy=Front" in it })

        activity.profileMenu("Front", 2)
        // Front is now used by Beta, so deleting it is refused with a toast that names Beta.
        assertEquals("请先从「Beta」移除此节点", ShadowToast.getTextOfLatestToast())
    }

    /** Drags the rule at [from] down by one row with its handle, as a finger would. */
    private fun RecyclerView.dragDown(from: Int) {
        // The cast assumes the list's holders are RuleManagementView.RuleHolder.
        val holder = findViewHolderForAdapterPosition(from) as RuleManagementView.RuleHolder
        // x is the handle's horizontal centre in the list's coordinates: the row's x plus the
        // handle's left edge plus half its width.
        val x = holder.row.x + holder.handle.left + holder.handle.width / 2f
        val start = holder.row.y + holder.row.height / 2f
        // One down time is used for the whole gesture, while each event carries the current time.
        val time = SystemClock.uptimeMillis()
        fun touch(action: Int, y: Float) {
            val event = MotionEvent.obtain(time, SystemClock.uptimeMillis(), action, x, y, 0)
            dispatchTouchEvent(event)
            event.recycle()
            // Each event is recycled after dispatch, and the looper is idled so the list reacts
            // before the next event.
            shadowOf(getMainLooper()).idle()
        }
        touch(MotionEvent.ACTION_DOWN, start)
        var y = start
        // Moves in 8 px steps until the finger is 1.2 row heights below the start; a 100 px row,
        // for example, takes 15 steps to reach 120 px below, which is more than one row height.
        while (y < start + holder.row.height * 1.2f) {
            y += 8f
            touch(MotionEvent.ACTION_MOVE, y)
        }
        // Releases at the position of the last move.
        touch(MotionEvent.ACTION_UP, y)
    }

    @Test
    fun theRulesEditorAddsReordersAndDeletesARule() {
        val activity = open("rules").first
        idleUntil { viewsUnder(activity.window.decorView).any { it is RuleManagementView } }
        // Reads the managed rules from the current settings on each call, as conf lines.
        val rules = { KernelConfigRenderer.managedRules(null, VeloSettings.load()).map { it.line } }
        val addRule = {
            viewsUnder(activity.window.decorView).first { it is TextView && it.text == "添加规则" }.performClick()
            dialog()
        }
        for (domain in listOf("a.example", "b.example")) {
            addRule().apply {
                // The target picker starts on the default group.
                assertEquals("默认策略组", viewsUnder(window!!.decorView).filterIsInstance<Spinner>().last().selectedItem)
                // field() is the first EditText, which holds the rule's value.
                field().setText(domain)
                press(AlertDialog.BUTTON_POSITIVE)
            }
        }
        // A new rule goes first.
        assertEquals(listOf("DOMAIN-SUFFIX,b.example,PROXY", "DOMAIN-SUFFIX,a.example,PROXY"), rules().take(2))

        // single() fails if the page holds more than one RecyclerView.
        val list = viewsUnder(activity.window.decorView).filterIsInstance<RecyclerView>().single()
        // b.example, first after the adds, is dragged down one row, which swaps the two rules.
        list.dragDown(0)
        assertEquals(listOf("DOMAIN-SUFFIX,a.example,PROXY", "DOMAIN-SUFFIX,b.example,PROXY"), rules().take(2))

        val first = list.findViewHolderForAdapterPosition(0) as RuleManagementView.RuleHolder
        assertEquals("a.example", first.title.text)
        // ACTION_DISMISS on the row asks to delete the rule; the dialog that follows is confirmed.
        ViewCompat.performAccessibilityAction(first.row, AccessibilityNodeInfoCompat.ACTION_DISMISS, null)
        dialog().press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("DOMAIN-SUFFIX,b.example,PROXY", rules().first())
        assertFalse(rules().any { "a.example" in it })

        // An IPv6 range is saved as an IP-CIDR6 rule.
        addRule().apply {
            // The first spinner is the rule type, and the IP-CIDR6 entry is found by its text.
            viewsUnder(window!!.decorView).filterIsInstance<Spinner>().first().apply { setSelection((0 until count).first { getItemAtPosition(it) == "IP-CIDR6" }) }
            field().setText("fd19::1/64")
            press(AlertDialog.BUTTON_POSITIVE)
        }
        // The new rule goes first again, with the default PROXY target.
        assertEquals("IP-CIDR6,fd19::1/64,PROXY", rules().first())
    }

    @Test
    fun subscriptionImportReportsMalformedLine() {
        val sub = "trojan://pw@beta.example.com:443#Beta\nnot a link\n"
        // The whole subscription is Base64 encoded; parse still yields the valid link and counts
        // the malformed line.
        val result = LocalProxyImport.parse(Base64.getEncoder().encodeToString(sub.toByteArray()), emptyList())
        assertEquals(listOf("Beta"), result.added.map { it.name })
        // The malformed line is counted as skipped rather than failing the whole import.
        assertEquals(1, result.skipped)
        // A name already saved is skipped as well.
        assertEquals(0, LocalProxyImport.parse(sub, result.added).added.size)
    }
}
