package com.network.naiyou.app.dto

/**
 * A server config together with the key it is listed under.
 */
data class ServersCache(val guid: String, val config: ServerConfig)
