/*
 * Imports the server node list into the local profile store and returns the stored node metadata.
 * refresh shares one fetch, run on a private IO scope, among concurrent callers with the same
 * access token. fetch validates the response, checks under the CacheUtil lock that the same user
 * is still logged in, imports the nodes, and notifies the proxy state only when the import changed
 * something.
 */
package com.network.naiyou.app.network

import com.network.naiyou.app.util.AngConfigManager
import com.network.naiyou.app.util.CacheUtil
import com.network.naiyou.app.util.MmkvManager
import com.network.naiyou.app.util.NodeMetaStore
import com.network.naiyou.app.util.ProxyStateClient

import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

/**
 * Fetches the node list and imports it into the local profile store.
 */
object NodeDirectory {

    data class Update(
        val nodes: List<NodeMetaStore.NodeMeta>,
        val changed: Boolean,
    )

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** In-flight requests per session, shared by concurrent callers. */
    private val requests = LinkedHashMap<String, Deferred<Update>>()

    fun cached(): List<NodeMetaStore.NodeMeta> {
        val meta = NodeMetaStore.all()
        /**
         * Entries follow the stored server list order; metadata is keyed by node name (the
         * server's remarks), and a server without stored metadata gets a minimal entry labelled
         * with its config type name, or an empty label.
         */
        return MmkvManager.decodeServerList().map { guid ->
            val config = MmkvManager.decodeServerConfig(guid)
            meta[config?.remarks.orEmpty()] ?: NodeMetaStore.NodeMeta(
                name = config?.remarks.orEmpty(),
                proto = config?.configType?.name.orEmpty(),
            )
        }
    }

    /**
     * Refreshes the nodes for the current session.
     */
    suspend fun refresh(): Update = withContext(Dispatchers.IO) {
        val userinfo = CacheUtil.getUserinfo()
        val userId = userinfo?.user?.id ?: 0
        val key = userinfo?.access_token.orEmpty()
        val request = synchronized(requests) {
            // Callers with the same token await one Deferred; the SupervisorJob keeps a failed
            // fetch from cancelling others.
            requests.getOrPut(key) { scope.async { fetch(userId) } }
        }
        try {
            request.await()
        } finally {
            synchronized(requests) {
                // The identity check keeps a finishing caller from removing a newer request stored
                // under the same key.
                if (requests[key] === request) requests.remove(key)
            }
        }
    }

    private suspend fun fetch(userId: Int): Update {
        val response = apiService.getnode(1)
        // One blank node name rejects the whole list, using the server message or a fallback.
        val nodes = response.data?.takeIf { response.ret == 1 && it.all { n -> !n.name.isNullOrBlank() } }
            ?: throw IOException(response.msg.orEmpty().ifBlank { "获取节点失败" })
        // An account switch during the request must not import these nodes
        // into the other account's profile.
        val update = synchronized(CacheUtil) {
            if (!CacheUtil.isLogin() || CacheUtil.getUserinfo()?.user?.id != userId) {
                throw IllegalStateException("账号已切换")
            }
            val changed = AngConfigManager.importAllNodes(nodes)
            Update(cached(), changed)
        }
        if (update.changed) ProxyStateClient.configurationChanged()
        return update
    }
}
