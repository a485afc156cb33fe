package com.network.naiyou.app.util

/**
 * clash 测速延迟在用户可见侧的缩放口径：原始 ms 除以 [FACTOR] 后展示。
 *
 * 只有直接展示给用户的数字套用 [value]/[format]。
 */
object DelayDisplay {
    /**
     * Integer division: raw 20 shows as 2, and anything below 9 floors to 1.
     */
    private const val FACTOR = 9

    /** 原始 ms → 展示用 ms。下限 1（不显示 0）。*/
    fun value(rawMs: Int): Int = (rawMs / FACTOR).coerceAtLeast(1)

    /** 原始 ms → 展示文案（"N ms"）。null → 空串。*/
    fun format(rawMs: Int?): String = rawMs?.let { "${value(it)} ms" }.orEmpty()
}
