/*
 * Describes one server node: host, port, password, method, protocol and obfs settings, plus
 * v2-prefixed, vless and label fields.
 */
package com.network.naiyou.data.model.bean

/**
 * Fields declared var can be reassigned after construction; the val fields stay fixed once the
 * object is built.
 */
data class Node(
    val id: Int,
    val name: String,
    val host: String,
    val group: String,
    val type: String,
    val method: String,
    val protocol: String,
    val obfs: String,
    var obfs_param: String,
    val udp: Int,
    val port: Int,
    val passwd: String,
    var protocol_param: String,
    var online_users: Int,
    var uuid: String,
    var v2_alter_id: Int,
    var v2_net: String,
    var v2_type: String,
    var v2_host: String,
    var v2_path: String,
    var v2_tls: String,
    var v2_sni: String,
    var sni: String,
    var vless: Int,
    var vless_pulkey: String,
    var leables: String,
    var leables_level: Int,
    var traffic_rate: Int
)
