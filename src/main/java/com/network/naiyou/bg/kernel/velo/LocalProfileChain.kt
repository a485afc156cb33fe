/*
 * Builds relay nodes from a chain profile's hops, or an empty list if any hop is missing or
 * unavailable, or the profile is invalid.
 */
package com.network.naiyou.bg.kernel.velo

import com.network.naiyou.bg.kernel.config.ProxyNode

fun renderChain(
  profile: LocalProfile, name: String, available: Map<String, ProxyNode>,
  uniqueName: (String) -> String,
): List<ProxyNode> {
  val chain = profile.hops.mapNotNull { available[it] }
  if (chain.size != profile.hops.size || profile.error() != null || chain.any { it.type == "unavailable" }) return emptyList()
  var previous = chain.first().name
  return chain.drop(1).mapIndexed { relayIndex, hop ->
    val hopName = if (relayIndex == chain.size - 2) name else uniqueName("$name · ${relayIndex + 2}")
    hop.copy(name = hopName, underlyingProxy = previous).also { previous = hopName }
  }
}
