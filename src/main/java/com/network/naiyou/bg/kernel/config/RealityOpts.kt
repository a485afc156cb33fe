/*
 * Holds Reality options, where only the public key is required.
 */
package com.network.naiyou.bg.kernel.config

data class RealityOpts(
    val publicKey: String,
    val shortId: String = "",
    val supportX25519mlkem768: Boolean? = null,
)
