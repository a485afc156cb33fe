/*
 * Result of front-proxy resolution: rewritten nodes, added private group copies, and a map from
 * each original group name to its copy.
 */
package com.network.naiyou.bg.kernel.velo

import com.network.naiyou.bg.kernel.config.ProxyGroupDef
import com.network.naiyou.bg.kernel.config.ProxyNode

data class ProxyFrontRoutes(
  val nodes: List<ProxyNode>,
  val privateGroups: List<ProxyGroupDef>,
  val groupCopies: Map<String, String>,
)
