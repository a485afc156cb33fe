package com.network.naiyou.app.util

import com.network.naiyou.TestBackend
import com.network.naiyou.app.network.getApiService
import com.network.naiyou.app.util.CustomPolicyStore.CustomGroup
import com.network.naiyou.data.model.bean.PolicyMember
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PolicyMergerTest {

    /**
     * Logs in straight through the API rather than through TestBackend.signIn, storing only the
     * session and not the login flag.
     */
    private fun serverPolicy() = runBlocking {
        TestBackend.start()
        val session = getApiService().login(TestBackend.EMAIL, TestBackend.PASSWORD).data
        CacheUtil.setUserInfo(session)
        getApiService().getPolicy("1.7.13", 0).data!!
    }

    @Test
    fun mergesTheServersPolicyWithTheCustomGroups() {
        val base = serverPolicy()
        // 亚洲 names an existing server group and opts out of the default group; 我的组 is new and
        // leaves joinDefault at its default.
        val merged = PolicyMerger.merge(base, listOf(
            CustomGroup(name = "我的组", type = "url-test", members = listOf("4", "1"), url = "http://t/204",
                interval = 600, tolerance = 80, order = 2),
            CustomGroup(name = "亚洲", type = "select", members = listOf("2"), joinDefault = false, order = 1),
            CustomGroup(name = "流媒体", deleted = true),
            // The default group is never removed by a tombstone.
            CustomGroup(name = "节点选择", deleted = true),
        ))

        assertEquals("节点选择", merged.default_group)
        // 亚洲 is replaced in place, 流媒体 is gone, 我的组 is appended.
        assertEquals(listOf("节点选择", "自动选择", "手动", "亚洲", "我的组"), merged.groups!!.map { it.name })
        val asia = merged.groups!!.first { it.name == "亚洲" }
        assertEquals(listOf(PolicyMember(kind = "node_id", value = "2")), asia.members)
        // The replaced group keeps the server's collapse flags.
        assertEquals(true, asia.collapsible)
        val mine = merged.groups!!.first { it.name == "我的组" }
        // Member ids keep the custom group's order, 4 before 1.
        assertEquals(listOf("4", "1"), mine.members!!.map { it.valueString() })
        assertEquals("http://t/204", mine.url)
        assertEquals(600, mine.interval)
        assertEquals(80, mine.tolerance)
        // Only the joining group is linked into the default group, as a group member.
        val default = merged.groups!!.first { it.name == "节点选择" }.members!!
        // Expected default members are the server's three, then 我的组 at the end; 亚洲, though
        // replaced, is not added.
        assertEquals(PolicyMember(kind = "group", value = "我的组"), default.last())
        assertEquals(listOf("自动选择", "手动", "DIRECT", "我的组"), default.map { it.valueString() })
    }
}
