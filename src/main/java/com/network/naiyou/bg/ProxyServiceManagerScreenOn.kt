/*
 * Resumes the kernel when the screen turns on, undoing screenOffJob.
 */
package com.network.naiyou.bg

suspend fun screenOnJob() { ProxyServiceManager.kernel.setPaused(false) }
