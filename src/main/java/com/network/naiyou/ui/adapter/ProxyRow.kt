/*
 * Models the two kinds of adapter rows as one sealed type, each reporting a fixed itemType. As
 * data classes, their equality covers every field, which the diff content check relies on.
 */
package com.network.naiyou.ui.adapter

import com.chad.library.adapter.base.entity.MultiItemEntity
import com.network.naiyou.bg.kernel.clashrs.ClashProxyInfo

/** 列表行（多类型）。 */
sealed class ProxyRow : MultiItemEntity {
    /**
     * 代理组头。[collapsed]=true 表示已收起（标题用 ▸，并在子标题展示当前选中延迟）；
     * false 表示展开（标题用 ▾）。
     */
    data class Header(
        val group: ClashProxyInfo,
        val collapsed: Boolean,
        /** 当前选中节点的延迟（收起时在头部子标题展示）。 */
        val nowDelayMs: Int? = null,
        /** 仅自定义组可编辑 → 显示「编辑」 */
        val custom: Boolean = false,
    ) : ProxyRow() {
        override val itemType: Int get() = TYPE_PROXY_HEADER
    }

    /** 节点（可点击选中）。 */
    data class Member(
        val groupName: String,
        val info: ClashProxyInfo,
        val selected: Boolean,
        /** 节点名下方的辅助信息行。 */
        val subtitle: String,
    ) : ProxyRow() {
        /**
         * The returned type must equal the one the adapter registered with the node layout.
         */
        override val itemType: Int get() = TYPE_PROXY_NODE
    }
}
