/*
 * Builds one display line from a domain and its DNS answer, joined by an arrow.
 */
package com.network.naiyou.app.util

/**
 * Renders one DNS result line as `domain → ips`, or `domain → error`
 * when the answer has no addresses.
 */
internal object DnsLineFormatter : (Pair<String, EnvironmentCheck.Answer>) -> CharSequence {
    override fun invoke(pair: Pair<String, EnvironmentCheck.Answer>): CharSequence {
        val (domain, ans) = pair
        // Any non-null ips list, even an empty one, goes through join; error text appears only
        // when ips is null.
        val answerText = if (ans.ips != null) EnvironmentCheck.join(ans.ips) else ans.error
        return "$domain → $answerText"
    }
}
