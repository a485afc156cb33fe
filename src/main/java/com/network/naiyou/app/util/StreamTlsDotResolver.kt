/*
 * Makes the same port-853 streamExchange call as StreamTlsAliResolver, with a different address
 * and host name.
 */
package com.network.naiyou.app.util

internal object StreamTlsDotResolver : (ByteArray) -> ByteArray? {
    override fun invoke(query: ByteArray) = EnvironmentCheck.streamExchange("1.12.12.12", 853, "dot.pub", query)
}
