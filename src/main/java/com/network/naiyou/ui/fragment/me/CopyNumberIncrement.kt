/*
 * Adds one to the input; at Int.MAX_VALUE the result wraps around to Int.MIN_VALUE.
 */
package com.network.naiyou.ui.fragment.me

private object CopyNumberIncrement : (Int) -> Int {
    override fun invoke(value: Int): Int = value + 1
}
