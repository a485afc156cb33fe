/*
 * Checks the per-app proxy screen, with four fake packages installed before each test. Each test
 * opens PerAppProxyFragment in a ScreenHostActivity and waits until all four rows are shown. It
 * then toggles rows, picks menu items or flips the bypass switch. Pausing the controller saves the
 * choice, which saved reads back from the "SETTING" MMKV store; pausing also shows the restart
 * notice.
 */
package com.network.naiyou.ui.fragment.home

import android.Manifest
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.network.naiyou.R
import com.network.naiyou.ui.fragment.ScreenHostActivity
import com.network.naiyou.ui.fragment.hostScreen
import com.network.naiyou.ui.fragment.idleUntil
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PerAppProxyFragmentTest {

    /**
     * Two of these are on the bundled proxy list and two are not, which is what the auto-select
     * tests rely on.
     */
    private val all = setOf("com.google.android.youtube", "com.whatsapp", "org.example.notes", "org.example.reader")

    /**
     * Null until the screen has saved a set at least once.
     */
    private fun saved(): Set<String>? =
        MMKV.mmkvWithID("SETTING", MMKV.MULTI_PROCESS_MODE).getStringSet("pref_per_app_proxy_set", null)

    @Before
    fun installApps() {
        val app = RuntimeEnvironment.getApplication()
        for (pkg in all) {
            // Each fake app requests INTERNET, and its label is the last part of its package name.
            shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                packageName = pkg
                requestedPermissions = arrayOf(Manifest.permission.INTERNET)
                applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = pkg.substringAfterLast('.') }
            })
        }
    }

    private fun open(): Pair<ActivityController<ScreenHostActivity>, RecyclerView> {
        val controller = hostScreen(PerAppProxyFragment())
        val list = controller.get().findViewById<RecyclerView>(R.id.recycler_view)
        // All four rows are bound before a test touches them, so rows covers the whole list.
        idleUntil { list.childCount == all.size }
        return controller to list
    }

    /**
     * Only the attached children, which here are all four rows.
     */
    private fun RecyclerView.rows(): List<View> = (0 until childCount).map { getChildAt(it) }

    private fun RecyclerView.checked(): Set<String> = rows()
        .filter { it.findViewById<CheckBox>(R.id.check_box).isChecked }
        .map { it.findViewById<TextView>(R.id.package_name).text.toString() }.toSet()

    @Test
    fun toggledAppsAndSelectAllAreSavedWhenTheScreenIsLeft() {
        val (controller, list) = open()
        // A tap on a row toggles its check box.
        list.rows().first { it.findViewById<TextView>(R.id.package_name).text == "org.example.notes" }.performClick()
        // Leaving the screen is what writes the choice.
        controller.pause()
        assertEquals(setOf("org.example.notes"), saved())

        // The screen is resumed before Select All, and pausing again saves all four.
        controller.resume()
        shadowOf(controller.get()).clickMenuItem(R.id.select_all)
        idleUntil { list.checked() == all }
        controller.pause()
        assertEquals(all, saved())
    }

    @Test
    fun autoSelectWithoutNetworkFallsBackToTheBundledList() {
        val (controller, list) = open()
        // With no network, auto-select falls back to the bundled list.
        shadowOf(controller.get()).clickMenuItem(R.id.select_proxy_app)
        // proxy_packagename.txt names YouTube and WhatsApp of the four
        idleUntil(20_000) { list.checked().isNotEmpty() }
        assertEquals(setOf("com.google.android.youtube", "com.whatsapp"), list.checked())
        controller.pause()
        assertEquals(setOf("com.google.android.youtube", "com.whatsapp"), saved())
    }

    @Test
    fun inBypassModeAutoSelectPicksTheAppsNotOnTheList() {
        val (controller, list) = open()
        // Bypass mode turns the auto-select around, so it picks the apps not on the list.
        controller.get().findViewById<SwitchCompat>(R.id.switch_bypass_apps).performClick()
        shadowOf(controller.get()).clickMenuItem(R.id.select_proxy_app)
        idleUntil(20_000) { list.checked().isNotEmpty() }
        assertEquals(setOf("org.example.notes", "org.example.reader"), list.checked())
    }

    @Test
    fun theRestartNoticeShowsOncePerChange() {
        val (controller, list) = open()
        list.rows().first().performClick()
        controller.pause()
        // A change followed by a pause shows the restart notice once.
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        controller.resume()
        controller.pause()
        // Pausing again with no change since shows no second notice.
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }
}
