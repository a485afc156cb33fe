package com.network.naiyou.app.util

import com.network.naiyou.data.model.bean.Node

/**
 * 节点区域分组：把 Node.name 的前缀关键词归到地区，便于按地区筛节点。
 * name 命中 COMMON 里的关键词就算该地区。
 */
object NodeRegion {

    /** 地区关键词；COMMON 顺序即 [group] 结果中的地区顺序。 */
    val COMMON = listOf("美国", "香港", "台湾", "日本", "新加坡", "韩国", "亚洲")

    /** 倍速节点分组（traffic_rate>1），独立于地区归组。 */
    const val MULTIPLIER = "倍速"

    /** 兜底分组，name 不在 COMMON 里的节点归这里。 */
    const val OTHER = "其他"

    /** 节点名前缀是 中文+数字 模式时用此取关键字；其它走 startsWith。 */
    private val prefixWithNumber = Regex("^([\\u4e00-\\u9fa5]{1,6})\\s*\\d")

    /** 节点所属地区：倍速优先，其次按 name 匹 COMMON，最后兜底 OTHER。 */
    fun of(node: Node): String {
        if (node.traffic_rate > 1) return MULTIPLIER
        val name = node.name.trim()
        // A name of CJK characters followed by a digit is decided by that run alone. "香港 01" gives
        // 香港, but "香港节点01" gives OTHER, not 香港.
        prefixWithNumber.find(name)?.let { m ->
            val key = m.groupValues[1]
            return if (key in COMMON) key else OTHER
        }
        // The longest matching keyword wins.
        return COMMON.filter { name.startsWith(it) }.maxByOrNull { it.length } ?: OTHER
    }

    /**
     * 按地区归组计数；返回 LinkedHashMap 让 UI 可控顺序：
     *   COMMON → 倍速(若有) → OTHER(若有)。空地区隐藏。
     */
    fun group(nodes: List<Node>): LinkedHashMap<String, Int> {
        val counts = HashMap<String, Int>()
        for (n in nodes) {
            val region = of(n)
            counts[region] = (counts[region] ?: 0) + 1
        }
        val ordered = LinkedHashMap<String, Int>()
        // Region keys come out in fixed display order, and regions with zero nodes are left out.
        for (region in COMMON + MULTIPLIER + OTHER) {
            counts[region]?.let { ordered[region] = it }
        }
        return ordered
    }
}
