package com.network.naiyou.app

import android.app.Application
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import com.kingja.loadsir.core.LoadSir
import com.network.naiyou.app.event.AppViewModel
import com.network.naiyou.app.event.EventViewModel
import com.network.naiyou.app.weight.loadCallBack.EmptyCallback
import com.network.naiyou.app.weight.loadCallBack.ErrorCallback
import com.network.naiyou.app.weight.loadCallBack.LoadingCallback
import com.tencent.mmkv.MMKV

/**
 * The application: sets up MMKV and LoadSir, and owns the app-wide view models
 * ([appViewModelInstance], [eventViewModelInstance]) in a store that lives as long as the process,
 * so every screen reads and writes the same ones.
 */
class App : Application(), ViewModelStoreOwner {

    private val appViewModelStore = ViewModelStore()

    override val viewModelStore: ViewModelStore
        get() = appViewModelStore

    companion object {
        private lateinit var app: App

        /** The running application (Kotlin: `App.instance`). */
        val instance: App
            @JvmName("instance") get() = app

        /** The running application (Java and Kotlin: `App.getInstance()`). */
        @JvmStatic
        fun getInstance(): App = app

        /** Account and configuration shared by all screens. */
        lateinit var appViewModelInstance: AppViewModel

        /** App-wide events (node picked, login changed, ping results). */
        lateinit var eventViewModelInstance: EventViewModel
    }

    override fun onCreate() {
        super.onCreate()
        app = this
        MMKV.initialize(this)
        val provider = ViewModelProvider(this, ViewModelProvider.NewInstanceFactory())
        appViewModelInstance = provider[AppViewModel::class.java]
        eventViewModelInstance = provider[EventViewModel::class.java]
        // No default callback: a registered view starts in the success state (its own content).
        LoadSir.beginBuilder()
            .addCallback(LoadingCallback())
            .addCallback(ErrorCallback())
            .addCallback(EmptyCallback())
            .commit()
    }
}
