package com.network.naiyou.ui.fragment.me

// geoip 下载地址允许留空（清空 = 恢复默认）；填了必须是 http(s) 完整地址。
private object GeoipUrlValidator : (String) -> String? {
    override fun invoke(v: String): String? =
        if (v.isEmpty() || v.startsWith("https://") || v.startsWith("http://")) null else "请填完整的下载地址"
}
