/*
 * Drives the LAN-share port form of ProxyShareFragment inside the shared host screen and checks
 * its save rule. A port below 1024, or one equal to the stored pref_socks_port, is refused by
 * toast, with nothing stored and nothing broadcast. A free port is stored under
 * pref_lan_share_port in the SETTING MMKV store and sends exactly one service broadcast.
 */
package com.network.naiyou.ui.fragment.home

import android.widget.Button
import android.widget.EditText
import org.robolectric.RuntimeEnvironment
import com.network.naiyou.R
import com.network.naiyou.app.util.MessageUtil
import com.network.naiyou.ui.fragment.hostScreen
import com.network.naiyou.ui.fragment.viewsUnder
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ProxyShareFragmentTest {

    @Test
    fun aPortOutOfRangeOrOnTheSocksPortIsRefusedAndAValidOneIsSavedAndSent() {
        val app = RuntimeEnvironment.getApplication()
        val settings = MMKV.mmkvWithID("SETTING", MMKV.MULTI_PROCESS_MODE)
        // The socks port is seeded before the screen opens so the form has a value to compare
        // against; the 20000 typed below collides with it.
        settings.encode("pref_socks_port", "20000")
        val activity = hostScreen(ProxyShareFragment()).get()
        val port = activity.findViewById<EditText>(R.id.port_edit)
        // The save button has no id lookup here, so it is picked from all Buttons on screen by its
        // text; first() fails the test if none matches.
        val save = viewsUnder(activity.findViewById(android.R.id.content)).filterIsInstance<Button>().first { it.text == "保存" }
        // Re-reads every recorded broadcast on each call, so the count covers all clicks made so
        // far.
        fun sentToService() = shadowOf(app).broadcastIntents.filter { it.action == MessageUtil.ACTION_SERVICE }

        port.setText("1023")
        save.performClick()
        assertEquals("端口需在 1024 - 65535 之间", ShadowToast.getTextOfLatestToast())
        port.setText("20000")
        save.performClick()
        assertEquals("端口 20000 已被本机内部代理占用，请换一个", ShadowToast.getTextOfLatestToast())
        assertNull(settings.decodeString("pref_lan_share_port"))
        assertEquals(0, sentToService().size)

        port.setText("28000")
        save.performClick()
        assertEquals("已保存", ShadowToast.getTextOfLatestToast())
        assertEquals("28000", settings.decodeString("pref_lan_share_port"))
        // single() also proves that the two refused clicks sent nothing.
        assertEquals(5, sentToService().single().getIntExtra("key", 0))
    }
}
