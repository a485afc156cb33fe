/*
 * An OkHttp Dns that ignores the requested host name and always returns the single address looked
 * up for server.
 */
package com.network.naiyou.app.util

import java.net.InetAddress
import java.net.UnknownHostException

import okhttp3.Dns

/** Dns that resolves every host name to the DoH server's address. */
internal class DohExchangeClient(private val server: String) : Dns {
    @Throws(UnknownHostException::class)
    override fun lookup(hostname: String): List<InetAddress> = listOf(InetAddress.getByName(server))
}
