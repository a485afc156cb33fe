/*
 * Handles the node delivered after authentication: it picks the node to display and configure,
 * saves a server-assigned node, then starts or reloads the VPN. It shares state with HomeFragment
 * through eventViewModel.appnode (the user's pick, null when there is none), isNodeSwitching,
 * lastNodeName and the saved preference. isNodeSwitching is read before it is cleared, so a switch
 * has to set it beforehand for a connected VPN to be reloaded. The flag ends false on every path.
 */
package com.network.naiyou.ui.fragment.home

import android.util.Log
import com.network.naiyou.app.util.VPNManager
import com.network.naiyou.app.util.VPNStatusManager
import com.network.naiyou.data.model.bean.Node

internal class NodeSelectedHandler(
    private val fragment: HomeFragment
) : Function1<Node, Unit> {
    override fun invoke(node: Node) {
        // 关闭加载进度框
        fragment.dismissLoading()

        // Display whichever node took effect for this connection.
        // Priority: explicit user pick > server-assigned node.
        if (fragment.eventViewModel.appnode.value == null) {
            // Auto-connect path: use the server-assigned node
            Log.d("HomeFragment", "Server assigned node: ${node.name}")
            fragment.mDatabind.run {
                nodeTitle.text = node.name
            }
            fragment.updateConfig(node)
            fragment.lastNodeName = node.name
            fragment.defaultSharedPreferences
                .edit()
                .putString(fragment.PREF_LAST_NODE_NAME, node.name)
                .apply()
            // The flag is cleared here, before the VPN check below, so on this path a connected
            // VPN is left running rather than reloaded.
            fragment.isNodeSwitching = false
        } else {
            Log.d("HomeFragment", "User selected node: ${fragment.eventViewModel.appnode.value!!.name}")
            fragment.mDatabind.run {
                nodeTitle.text = fragment.eventViewModel.appnode.value!!.name
            }
            // On this path the node argument is ignored, and the user's pick is applied without
            // being written to lastNodeName or preferences.
            fragment.updateConfig(fragment.eventViewModel.appnode.value!!)
        }

        Log.d(
            "HomeFragment",
            "Auth success: VPN connected=${VPNStatusManager.get().isConnect()}, " +
                "isNodeSwitching=${fragment.isNodeSwitching}"
        )

        // Start the VPN if it is down; restart it only when the node was switched.
        if (!VPNStatusManager.get().isConnect()) {
            Log.d("HomeFragment", "VPN not connected, starting VPN")
            VPNManager.get().StartVPN()
        } else if (fragment.isNodeSwitching) {
            Log.d("HomeFragment", "Node switched, restarting VPN to apply new config")
            VPNManager.get().Reload()
        } else {
            Log.d("HomeFragment", "VPN already connected, skipping restart")
        }

        // Reset the switching flag
        Log.d("HomeFragment", "Resetting isNodeSwitching flag")
        fragment.isNodeSwitching = false
    }
}
