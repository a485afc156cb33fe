/*
 * Returns how many entries NodeDirectory's cached collection currently holds.
 */
package com.network.naiyou.ui.fragment.home

import com.network.naiyou.app.network.NodeDirectory

internal suspend fun nodeCount(): Int = NodeDirectory.cached().size
