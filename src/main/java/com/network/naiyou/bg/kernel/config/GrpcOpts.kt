/*
 * Holds an optional gRPC service name, which is null when unset.
 */
package com.network.naiyou.bg.kernel.config

data class GrpcOpts(
    val grpcServiceName: String? = null,
)
