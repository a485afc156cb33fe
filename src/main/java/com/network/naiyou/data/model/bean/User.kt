/*
 * Holds one user's record; equals and hashCode compare all twenty-two fields.
 */
package com.network.naiyou.data.model.bean

/**
 * Every field is val, so any update needs copy(), and UserInfoBase then swaps in the result
 * through its var user.
 */
data class User(val id: Int, val nickname: String, val account: String, val port: Int,
                val passwd: String, val uuid: String, val transfer_enable: Long, val unusedTraffic: String,
                val u: Long, val d: Long, val t: Long, val enable: Int,
                val speed_limit: Int, val credit: Int, val expired_at: String, val ban_time: String,
                val level: String, val group: String, val last_login: Int, val reset_time: String,
                val invite_num: Int, val status: Int)
