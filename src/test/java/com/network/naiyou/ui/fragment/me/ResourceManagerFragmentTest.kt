/*
 * Checks ResourceManagerFragment against rule files written into files/sing-box/srs. Each file is
 * listed with its size, and the last-update line shows the built-in state. An update with nothing
 * listening on the local proxy fails and leaves the files unchanged. A second update tells its
 * failure by toast after the screen has been removed.
 */
package com.network.naiyou.ui.fragment.me

import android.widget.Button
import org.robolectric.RuntimeEnvironment
import com.network.naiyou.R
import com.network.naiyou.ui.fragment.hostScreen
import com.network.naiyou.ui.fragment.idleUntil
import com.network.naiyou.ui.fragment.textsUnder
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ResourceManagerFragmentTest {

    @Test
    fun listsTheRuleFilesAndAnUpdateWithNoRouteOutFails() {
        val app = RuntimeEnvironment.getApplication()
        val dir = File(app.filesDir, "sing-box/srs").apply { mkdirs() }
        // 1536 bytes must show as 1.5 KB and 2 * 1024 * 1024 as 2.0 MB, so sizes use 1024-based
        // units with one decimal.
        File(dir, "geosite-cn.srs").writeBytes(ByteArray(1536) { 1 })
        File(dir, "geoip-cn.srs").writeBytes(ByteArray(2 * 1024 * 1024) { 1 })

        val activity = hostScreen(ResourceManagerFragment()).get()
        val root = activity.findViewById<android.view.View>(android.R.id.content)
        idleUntil { "geosite-cn.srs   ·   1.5 KB" in textsUnder(root) }
        assertTrue("geoip-cn.srs   ·   2.0 MB" in textsUnder(root))
        assertTrue("上次更新: 内置版本(未联网更新)" in textsUnder(root))

        // nothing listens on the local proxy port (10808)
        activity.findViewById<Button>(R.id.btn_update).performClick()
        // Allows up to 30 s because the failure text appears only once the update request gives
        // up.
        idleUntil(30_000) { "更新失败，请确认已连接后重试" in textsUnder(root) }
        assertEquals("更新失败，请先连接后再试", ShadowToast.getTextOfLatestToast())
        // The failed update leaves the file at its original 1536 bytes.
        assertEquals(1536L, File(dir, "geosite-cn.srs").length())

        // An update still running when the screen is left tells its answer in a toast.
        activity.findViewById<Button>(R.id.btn_update).performClick()
        // The toast count is taken before the removal, so only a toast shown after the screen is
        // gone satisfies the wait.
        val toasts = ShadowToast.shownToastCount()
        activity.supportFragmentManager.beginTransaction().remove(activity.supportFragmentManager.fragments.single()).commitNow()
        idleUntil(30_000) { ShadowToast.shownToastCount() > toasts }
        assertEquals("更新失败，请先连接后再试", ShadowToast.getTextOfLatestToast())
    }
}
