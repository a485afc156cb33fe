/*
 * Tells DiffUtil which old and new rows are the same item and whether their shown content changed.
 */
package com.network.naiyou.ui.adapter

import androidx.recyclerview.widget.DiffUtil

object ProxyRowDiff : DiffUtil.ItemCallback<ProxyRow>() {
    /**
     * A node row is identified by group plus node name, so one node listed under two groups stays
     * two rows; a header never matches a node.
     */
    override fun areItemsTheSame(oldItem: ProxyRow, newItem: ProxyRow): Boolean = when {
        oldItem is ProxyRow.Header && newItem is ProxyRow.Header ->
            oldItem.group.name == newItem.group.name
        oldItem is ProxyRow.Member && newItem is ProxyRow.Member ->
            oldItem.groupName == newItem.groupName && oldItem.info.name == newItem.info.name
        else -> false
    }

    /**
     * Data class equality means a change in collapse state, selection or delay rebinds the row.
     */
    override fun areContentsTheSame(oldItem: ProxyRow, newItem: ProxyRow): Boolean =
        oldItem == newItem
}
