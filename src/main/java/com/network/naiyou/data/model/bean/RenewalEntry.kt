package com.network.naiyou.data.model.bean

//续费 续期
data class RenewalEntry(
    val url: String? // URL 可能为 null 或没有值
)
