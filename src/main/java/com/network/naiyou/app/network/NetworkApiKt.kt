@file:JvmName("NetworkApiKt")

package com.network.naiyou.app.network

val apiService: ApiService by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
    NetworkApi.INSTANCE.getApi(ApiService::class.java, ApiService.SERVER_URL)
}

// Callers use both forms; the property's JVM getter already has this name.
@JvmName("apiServiceInstance")
fun getApiService(): ApiService = apiService
