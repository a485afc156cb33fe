/*
 * Checks that ProxyStateParser turns the core's proxy snapshot JSON into a map of entries keyed by
 * proxy name, in the snapshot's order. The first test feeds a "proxies" wrapper holding a group,
 * two nodes and one entry that is not an object. The second feeds a bare map, an entry with no
 * type, broken JSON and null.
 */
package com.network.naiyou.bg.kernel.config

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The live proxy state the service reads from the core (ProxyServiceManager, proxies.list). */
@RunWith(RobolectricTestRunner::class)
class ProxyStateParserTest {

    @Test
    fun parsesGroupsAndNodesFromTheCoreSnapshot() {
        val state = ProxyStateParser.parse(
            """{"proxies":{
                "Proxy":{"type":"Selector","now":"HK 1","all":["HK 1","JP 2"]},
                "HK 1":{"type":"Vless","history":[{"delay":80},{"delay":42}],"udp":false},
                "JP 2":{"type":"Vless","history":[{"delay":-1}]},
                "bad":"not an object"}}"""
        )
        // The non-object "bad" entry is left out, and the keys keep the order they have in the
        // input.
        assertEquals(listOf("Proxy", "HK 1", "JP 2"), state.keys.toList())
        val group = state.getValue("Proxy")
        assertTrue(group.isGroup)
        assertEquals("HK 1", group.now)
        // Of the history delays 80 and 42 the result is 42, which is both the later and the
        // smaller one.
        assertEquals(42, state.getValue("HK 1").delayMs)
        assertFalse(state.getValue("HK 1").udp)
        // A history delay of -1 reads as no delay at all.
        assertNull(state.getValue("JP 2").delayMs)
        assertFalse(state.getValue("JP 2").isGroup)
    }

    @Test
    fun bareMapIsReadAndMalformedInputGivesNothing() {
        assertEquals(setOf("A"), ProxyStateParser.parse("""{"A":{"type":"Direct","now":""}}""").keys)
        // With no type given, an empty "now" still comes out as null.
        assertNull(ProxyStateParser.parse("""{"A":{"now":""}}""").getValue("A").now)
        assertTrue(ProxyStateParser.parse("{not json").isEmpty())
        assertTrue(ProxyStateParser.parse(null).isEmpty())
    }
}
