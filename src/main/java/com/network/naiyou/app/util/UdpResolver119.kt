/*
 * Same shape as UdpResolver114, passing query bytes to udpExchange at a different fixed address.
 */
package com.network.naiyou.app.util

internal object UdpResolver119 : (ByteArray) -> ByteArray? {
    override fun invoke(query: ByteArray) = EnvironmentCheck.udpExchange("119.29.29.29", query)
}
