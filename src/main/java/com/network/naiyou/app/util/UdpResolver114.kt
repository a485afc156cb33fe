/*
 * Each resolver is a (ByteArray) -> ByteArray? function, so any of them can stand in for another;
 * this one passes query bytes to EnvironmentCheck.udpExchange at a fixed address.
 */
package com.network.naiyou.app.util

internal object UdpResolver114 : (ByteArray) -> ByteArray? {
    override fun invoke(query: ByteArray) = EnvironmentCheck.udpExchange("114.114.114.114", query)
}
