/*
 * Holds nine string settings; only affurl and affurl_ke are var and can be replaced after
 * construction.
 */
package com.network.naiyou.data.model.bean

data class SySConfig(val user_login_url: String, var affurl: String, var affurl_ke: String,
                     val user_ticket: String, val user_ticket_ke: String, val user_login_url_ke: String,
                     val user_rofile: String, val user_reset: String, val user_download: String)
