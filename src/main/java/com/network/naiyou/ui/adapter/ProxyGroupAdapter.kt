/*
 * Binds a mixed list of group header rows and proxy node rows, picking each row's layout from its
 * itemType. Headers show a collapse marker, the group name, and a subtitle; node rows show name,
 * subtitle and delay, with different colors when selected. Clicks on the registered child views
 * are reported through the child-click listener. List updates are compared with ProxyRowDiff.
 */
package com.network.naiyou.ui.adapter

import android.widget.TextView
import androidx.cardview.widget.CardView
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.network.naiyou.R
import com.network.naiyou.app.util.DelayDisplay

/**
 * 代理组 / 节点的多类型列表：
 * - 组头：▾/▸ + 组名，第二行「类型 · 当前选中」，收起时再附当前选中的延迟。
 *   子 View（header_test/header_edit）可点击。
 * - 节点：name + 协议子标题 + 延迟；选中态用高亮色突出。
 *
 * 行数据 [ProxyRow] 实现 [com.chad.library.adapter.base.entity.MultiItemEntity]。
 */
class ProxyGroupAdapter(data: MutableList<ProxyRow>) :
    BaseMultiItemQuickAdapter<ProxyRow, BaseViewHolder>(data) {

    /**
     * Each type constant must be registered with its layout before any row of that type is bound.
     */
    init {
        addItemType(TYPE_PROXY_HEADER, R.layout.item_proxy_header)
        addItemType(TYPE_PROXY_NODE, R.layout.item_proxy_node)
        // 组头的「测试」「编辑」+ 节点行根布局均为可点击子 View，统一进 OnItemChildClick。
        addChildClickViewIds(R.id.header_test, R.id.header_edit, R.id.node_root)
        // With the diff callback set, replacing the list rebinds only rows whose identity or
        // content changed.
        setDiffCallback(ProxyRowDiff)
    }

    override fun convert(holder: BaseViewHolder, item: ProxyRow) {
        when (item) {
            is ProxyRow.Header -> {
                holder.setText(
                    R.id.header_title,
                    (if (item.collapsed) "▸ " else "▾ ") + item.group.name,
                )
                // Example: type Selector, now HK-1, collapsed with nowDelayMs 120 gives "Selector
                // · HK-1 · " plus DelayDisplay.format(120); a null now simply drops that segment.
                val sub = buildString {
                    append(item.group.type)
                    item.group.now?.let { append(" · ").append(it) }
                    // The delay segment appears only when collapsed, since expanded groups already
                    // show each node's delay.
                    if (item.collapsed) item.nowDelayMs?.let { append(" · ").append(DelayDisplay.format(it)) }
                }
                holder.setText(R.id.header_now, sub)
                // 仅自定义（可编辑）组显示「编辑」
                holder.setGone(R.id.header_edit, !item.custom)
            }

            is ProxyRow.Member -> {
                holder.setText(R.id.node_name, item.info.name)
                // Both branches set a color, so recycled views never keep a previous row's
                // selected look.
                holder.getView<TextView>(R.id.node_name).setTextColor(
                    if (item.selected) 0xFF4CAF50.toInt() else 0xFFFFFFFF.toInt(),
                )
                holder.setText(R.id.node_proto, item.subtitle)
                holder.setText(R.id.node_delay, DelayDisplay.format(item.info.delayMs))
                (holder.itemView as? CardView)?.setCardBackgroundColor(
                    if (item.selected) 0xFF2C3A2C.toInt() else 0xFF1C1C1E.toInt(),
                )
            }
        }
    }
}
