/*
 * Collects the hosts of the HTTPS API base URLs, without duplicates, for proxy routing.
 */
@file:JvmName("ApiProxySelectorKt")

package com.network.naiyou.app.network

import java.net.URI

val apiProxyHosts = (ApiService.base_url + ApiService.updateBaseUrl)
    .map { URI(it) }
    .filter { it.scheme == "https" }
    .map { it.host }
    .toSet()
