/*
 * Wraps a Context so its resources resolve strings for a chosen locale, through a configuration
 * context built from a copy of the current configuration.
 */
package com.network.naiyou.app.util

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.os.LocaleList
import java.util.Locale

/**
 * 按给定语言包装 Context（attachBaseContext 里用），资源随之取该语言的文案。
 */
class MyContextWrapper(base: Context) : ContextWrapper(base) {

    companion object {
        /** newLocale 为 null 时原样包装，不改语言。 */
        fun wrap(context: Context, newLocale: Locale?): ContextWrapper {
            if (newLocale == null) return MyContextWrapper(context)
            // Copying the configuration leaves the base context's own configuration unchanged.
            val configuration = Configuration(context.resources.configuration)
            configuration.setLocale(newLocale)
            // The locale list holds only the new locale, so resource lookup has no other locale to
            // fall back to.
            configuration.setLocales(LocaleList(newLocale))
            return MyContextWrapper(context.createConfigurationContext(configuration))
        }
    }
}
