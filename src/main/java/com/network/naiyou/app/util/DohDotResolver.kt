/*
 * Makes the same dohExchange call as DohAliResolver, differing only in address and host name.
 */
package com.network.naiyou.app.util

internal object DohDotResolver : (ByteArray) -> ByteArray? {
    override fun invoke(query: ByteArray) = EnvironmentCheck.dohExchange("1.12.12.12", "doh.pub", query)
}
