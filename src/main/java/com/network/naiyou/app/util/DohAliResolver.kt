/*
 * Hands query bytes to EnvironmentCheck.dohExchange along with a fixed address and host name.
 */
package com.network.naiyou.app.util

internal object DohAliResolver : (ByteArray) -> ByteArray? {
    override fun invoke(query: ByteArray) = EnvironmentCheck.dohExchange("223.5.5.5", "dns.alidns.com", query)
}
