/*
 * Forwards query bytes to EnvironmentCheck.streamExchange on port 53, with no host name given.
 */
package com.network.naiyou.app.util

internal object StreamResolver223 : (ByteArray) -> ByteArray? {
    override fun invoke(query: ByteArray) = EnvironmentCheck.streamExchange("223.5.5.5", 53, null, query)
}
