/*
 * Stored rule text paired with the id that layouts key on.
 */
package com.network.naiyou.bg.kernel.velo

data class SavedRule(val id: String, val line: String)
