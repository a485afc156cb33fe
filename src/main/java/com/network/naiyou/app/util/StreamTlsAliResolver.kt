/*
 * Calls streamExchange on port 853 and passes a host name along with the fixed address.
 */
package com.network.naiyou.app.util

internal object StreamTlsAliResolver : (ByteArray) -> ByteArray? {
    override fun invoke(query: ByteArray) = EnvironmentCheck.streamExchange("223.5.5.5", 853, "dns.alidns.com", query)
}
