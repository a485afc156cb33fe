/*
 * Only publicKey is required; shortId defaults empty, the flag null.
 */
package com.network.naiyou.bg.kernel.clashrs

data class RealityOpts(
    val publicKey: String,
    val shortId: String = "",
    val supportX25519mlkem768: Boolean? = null
)
