/*
 * Like StreamResolver223: streamExchange on port 53 with no host name, but a different fixed
 * address.
 */
package com.network.naiyou.app.util

internal object StreamResolver114 : (ByteArray) -> ByteArray? {
    override fun invoke(query: ByteArray) = EnvironmentCheck.streamExchange("114.114.114.114", 53, null, query)
}
