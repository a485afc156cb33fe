/*
 * Opens VeloDebugFragment pages through openScreen with arguments built by VeloDebugFragment.args
 * and checks what they show. With a signed-in account and a running core, the config page shows
 * the path and full text of velo.conf, and the rules page numbers its rules with FINAL last. With
 * a cached ads.list, the rule-file page shows the rule set's name and contents. The core is
 * stopped in finally so a failed assertion does not leave it running for later tests.
 */
package com.network.naiyou.ui.fragment.me

import com.network.naiyou.bg.kernel.velo.VeloGeo
import com.network.naiyou.ui.fragment.proxy.openScreen
import com.network.naiyou.ui.fragment.proxy.resId
import com.network.naiyou.ui.fragment.idleUntil
import com.network.naiyou.ui.fragment.proxy.signIn
import com.network.naiyou.ui.fragment.proxy.startVeloCore
import com.network.naiyou.ui.fragment.proxy.stopVeloCore
import com.network.naiyou.ui.fragment.textsUnder
import java.io.File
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
            idleUntil { textsUnder(activity.window.decorView).any { it.startsWith("分流模式: ") } }
            val file = VeloGeo.file(RuntimeEnvironment.getApplication(), "velo.conf")
            val texts = textsUnder(activity.window.decorView)
            // The full text list is the failure message, so a miss shows everything that was on
            // screen.
            assertTrue(texts.toString(), texts.any { it.endsWith("配置文件: ${file.absolutePath}") })
            val conf = file.readText()
            assertTrue(conf, "[Proxy Group]" in conf)
            // The whole conf must appear as a single text, not split across views.
            assertTrue(conf in texts)

            // The rules page lists the effective rules, the final one last, with the core's rule-set state.
            val rules = openScreen(resId("veloDebugFragment"), VeloDebugFragment.args(VeloDebugFragment.PAGE_RULES)).first
            idleUntil { textsUnder(rules.window.decorView).any { it.endsWith(", 按顺序匹配") } }
            val shown = textsUnder(rules.window.decorView)
            // A header such as 规则 12 条, ending in , 按顺序匹配, gives count 12, so some line must start
            // with 12. FINAL, and the final rule must carry the highest number.
            val count = shown.first { it.endsWith(", 按顺序匹配") }.removePrefix("规则 ").substringBefore(" 条").toInt()
            assertTrue(shown.toString(), shown.any { it.startsWith("$count. FINAL,") })
        } finally {
            stopVeloCore(service)
        }
    }

    @Test
    fun theRuleFilePageShowsTheCachedRuleSet() {
        val app = RuntimeEnvironment.getApplication()
        // The rule set is written under velo_rulesets in VeloGeo's dir before the page opens; the
        // page is then asked for it by the bare name ads.
        File(VeloGeo.dir(app), "velo_rulesets/ads.list").apply { parentFile!!.mkdirs() }
            .writeText("DOMAIN-SUFFIX,ads.example\n")
        val activity = openScreen(resId("veloDebugFragment"), VeloDebugFragment.args("rule_file", "ads")).first
        idleUntil { "DOMAIN-SUFFIX,ads.example\n" in textsUnder(activity.window.decorView) }
        assertTrue("ads" in textsUnder(activity.window.decorView))
    }
}
