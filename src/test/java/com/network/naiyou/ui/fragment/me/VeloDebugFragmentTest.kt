package com.network.naiyou.ui.fragment.me

import com.network.naiyou.bg.kernel.velo.VeloGeo
import com.network.naiyou.ui.fragment.proxy.openScreen
import com.network.naiyou.ui.fragment.proxy.resId
import com.network.naiyou.ui.fragment.proxy.settle
import com.network.naiyou.ui.fragment.proxy.signIn
import com.network.naiyou.ui.fragment.proxy.startVeloCore
import com.network.naiyou.ui.fragment.proxy.stopVeloCore
import com.network.naiyou.ui.fragment.textsUnder
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VeloDebugFragmentTest {

    @Test
    fun theConfigPageShowsTheConfOfTheRunningCore() {
        signIn()
        val service = startVeloCore()
        try {
            val activity = openScreen(resId("veloDebugFragment"), VeloDebugFragment.args(VeloDebugFragment.PAGE_CONFIG)).first
            // The core's status arrives through the service (1006 -> 1007).
            settle { textsUnder(activity.window.decorView).any { it.startsWith("分流模式: ") } }
            val file = VeloGeo.file(RuntimeEnvironment.getApplication(), "velo.conf")
            val texts = textsUnder(activity.window.decorView)
            assertTrue(texts.toString(), texts.any { it.endsWith("配置文件: ${file.absolutePath}") })
            val conf = file.readText()
            assertTrue(conf, "[Proxy Group]" in conf)
            assertTrue(conf in texts)
        } finally {
            stopVeloCore(service)
        }
    }
}
