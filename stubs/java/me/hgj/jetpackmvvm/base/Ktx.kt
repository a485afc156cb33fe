// Stand-in for JetpackMvvm (me.hgj.jetpackmvvm): the application context for code that has no
// Context of its own.
package me.hgj.jetpackmvvm.base

import android.app.Application

/**
 * The running Application, asked of the framework on each read (no start-up hook is needed, and a
 * host that replaces the Application, as Robolectric does per test, is followed).
 */
val appContext: Application
    get() = Class.forName("android.app.ActivityThread")
        .getMethod("currentApplication")
        .invoke(null) as Application?
        ?: throw IllegalStateException("appContext: no Application is running yet")
