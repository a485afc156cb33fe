package com.network.naiyou.bg.kernel.clashrs

/**
 * gRPC 传输选项
 */
data class GrpcOpts(
    val grpcServiceName: String? = null
)
