@file:JvmName("UpdateNetworkApiKt")

package com.network.naiyou.app.network

//通过by lazy 的方式 将ApiService 变为单例属性方便使用
val apiUpdateService: ApiService by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { UpdateNetworkApi.INSTANCE.getApi(ApiService::class.java,ApiService.UPDATE_SERVER_URL) }
