package com.network.naiyou.bg.kernel

/** 上传/下载字节数. */
data class Traffic(val upload: Long, val download: Long)
