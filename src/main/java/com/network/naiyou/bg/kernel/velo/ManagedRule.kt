/*
 * Holds one rule line; final is true only for id "final".
 */
package com.network.naiyou.bg.kernel.velo

data class ManagedRule(val id: String, val line: String, val effective: String?, val custom: Boolean = false) {
    val final: Boolean get() = id == "final"
}
