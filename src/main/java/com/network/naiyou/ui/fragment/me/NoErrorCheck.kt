/*
 * A validator that accepts any input by always returning null.
 */
package com.network.naiyou.ui.fragment.me

private object NoErrorCheck : (String) -> String? {
    override fun invoke(value: String): String? = null
}
