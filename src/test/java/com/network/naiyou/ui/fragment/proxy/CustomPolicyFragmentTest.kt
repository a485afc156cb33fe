/*
 * Drives the custom policy-group editor under Robolectric. openScreen opens it through the nav
 * graph, and the small helpers type into fields and click views, idling the main looper after each
 * step so posted work settles before the asserts. One test starts on the groups screen and creates
 * a speed-test group. It then checks the group's header row and CustomPolicyStore, reopens the
 * group for editing and deletes it through a confirm dialog. The other test checks that save is
 * refused without a name or node, that select-all follows the search filter, and that a repeated
 * name is refused.
 */
package com.network.naiyou.ui.fragment.proxy

import android.os.Looper.getMainLooper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.network.naiyou.R
import com.network.naiyou.ui.fragment.idleUntil
import com.network.naiyou.app.network.getApiService
import com.network.naiyou.app.util.AngConfigManager
import com.network.naiyou.app.util.CustomPolicyStore
import com.network.naiyou.ui.adapter.ProxyRow
import com.network.naiyou.ui.widget.FlowLayout
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** A tall screen, so the whole node list is laid out under the form. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class CustomPolicyFragmentTest {

    /**
     * Runs before every test, so each one starts with the back end's nodes and policy freshly
     * stored.
     */
    @Before
    fun setUp() = signIn()

    /**
     * Idling after setText lets anything the edit posts to the main thread, such as refiltering
     * the node list, run before the caller reads the screen.
     */
    private fun AppCompatActivity.type(id: Int, text: String) {
        findViewById<EditText>(id).setText(text)
        shadowOf(getMainLooper()).idle()
    }

    private fun AppCompatActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        shadowOf(getMainLooper()).idle()
    }

    /**
     * Counts only the RecyclerView's laid-out children, not adapter items, so a row outside the
     * drawn area would not be found.
     */
    private fun AppCompatActivity.nodeRows(): List<View> {
        val recycler = findViewById<RecyclerView>(R.id.node_recycler)
        return (0 until recycler.childCount).map { recycler.getChildAt(it) }
    }

    /**
     * first throws if no laid-out row shows that name, so a missing node fails the test at this
     * step.
     */
    private fun AppCompatActivity.nodeRow(name: String): View =
        nodeRows().first { it.findViewById<TextView>(R.id.check_name).text == name }

    @Test
    fun customGroupIsCreatedShownAndDeletedFromTheGroupsScreen() {
        // Waiting for the 手动 header means the policy-driven group list has loaded before the add
        // button is used.
        val (activity, nav) = openScreen(resId("proxyGroupFragment"))
        idleUntil { activity.header("手动") != null }

        activity.click(R.id.btn_add)
        assertEquals(resId("customPolicyFragment"), nav.currentDestination?.id)
        activity.type(R.id.edit_name, "我的组")
        // The type chips are plain TextViews found by their text; choosing 自动测速 must reveal
        // speed_options and later yields group type "url-test".
        val chips = activity.findViewById<FlowLayout>(R.id.type_chips)
        (0 until chips.childCount).map { chips.getChildAt(it) as TextView }.first { it.text == "自动测速" }.performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.speed_options).visibility)
        // This 600 is read back from CustomPolicyStore after saving.
        activity.type(R.id.edit_interval, "600")
        // Nodes are picked in the reverse of the expected member order, so the later order check
        // shows that click order is not what decides it.
        activity.nodeRow("新加坡 01").performClick()
        activity.nodeRow("香港 01").performClick()
        activity.click(R.id.btn_save)

        assertEquals(resId("proxyGroupFragment"), nav.currentDestination?.id)
        // The list rebuild after saving is asynchronous, so the header is polled for rather than
        // read at once.
        idleUntil { activity.header("我的组") != null }
        val header = activity.header("我的组")!!
        assertTrue(header.custom)
        assertEquals("url-test", header.group.type)
        // Members keep the node list's order; the group joins the default group.
        assertEquals(listOf("香港 01", "新加坡 01"), header.group.all)
        assertTrue("我的组" in activity.header("节点选择")!!.group.all)
        assertEquals(600, CustomPolicyStore.find("我的组")!!.interval)

        // clickInRow scrolls the header into view first, since it may sit below the rows currently
        // drawn.
        activity.clickInRow(activity.proxyRows().indexOf(header), R.id.header_edit)
        assertEquals("编辑策略组", activity.findViewById<TextView>(R.id.title).text)
        assertEquals("我的组", activity.findViewById<EditText>(R.id.edit_name).text.toString())
        // Delete asks for confirmation; the positive button confirms, and the idle afterwards lets
        // the removal and the return to the groups screen run.
        activity.click(R.id.btn_delete)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(getMainLooper()).idle()

        assertNull(CustomPolicyStore.find("我的组"))
        // Requiring 手动 as well as the absence of 我的组 keeps this from passing on a list that is
        // empty while it reloads.
        idleUntil { activity.header("手动") != null && activity.header("我的组") == null }
        assertFalse("我的组" in activity.header("节点选择")!!.group.all)
    }

    @Test
    fun saveNeedsANameAndANodeAndSelectAllTakesWhatTheSearchShows() {
        AngConfigManager.importAllNodes(runBlocking { getApiService().getnode(1) }.data!!)
        // Removes any 规则组 left from an earlier run, so the first save is not refused as a
        // duplicate.
        CustomPolicyStore.delete("规则组", false)
        // Opening the editor directly puts it in create mode: the title reads 新建策略组 and no delete
        // button is shown.
        val (activity, _) = openScreen(resId("customPolicyFragment"))
        assertEquals("新建策略组", activity.findViewById<TextView>(R.id.title).text)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.btn_delete).visibility)
        // A select group has no speed options.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.speed_options).visibility)

        // The empty name is checked first, and a name alone then fails on the node check; nothing
        // is stored by either attempt.
        activity.click(R.id.btn_save)
        assertEquals("请输入策略组名称", ShadowToast.getTextOfLatestToast())
        activity.type(R.id.edit_name, "规则组")
        activity.click(R.id.btn_save)
        assertEquals("请至少选择一个节点", ShadowToast.getTextOfLatestToast())
        assertNull(CustomPolicyStore.find("规则组"))

        activity.type(R.id.edit_search, "新加坡")
        assertEquals(1, activity.nodeRows().size)
        // With the search narrowed to one row, select-all ticks only that row, so the count below
        // reads 1 of 4 once the search is cleared.
        activity.click(R.id.btn_select_all)
        activity.type(R.id.edit_search, "")
        // Only nodes the core can run are offered (日本 01 is vmess).
        assertEquals(4, activity.nodeRows().size)
        assertEquals("已选 1 / 4 个节点", activity.findViewById<TextView>(R.id.selected_count).text)
        assertTrue(activity.nodeRow("新加坡 01").findViewById<CheckBox>(R.id.check_box).isChecked)
        assertFalse(activity.nodeRow("香港 01").findViewById<CheckBox>(R.id.check_box).isChecked)

        activity.click(R.id.btn_save)
        // Members are stored by node id (新加坡 01 is node 3 of the back end).
        assertEquals(listOf("3"), CustomPolicyStore.find("规则组")!!.members)
        // The screen stays (it is the first one here); saving the same name anew is refused.
        activity.click(R.id.btn_save)
        assertEquals("已有同名的自定义策略组", ShadowToast.getTextOfLatestToast())
        // Cleans up so 规则组 does not linger for other tests.
        CustomPolicyStore.delete("规则组", false)
    }
}
