/*
 * At process start, reads the stored theme choice, maps it to AppCompat's global night mode and
 * then starts the update check. Because applyTheme sits in the companion, it can also be called
 * without an App instance.
 */
package com.sysano.app

import android.app.Application
import androidx.appcompat.app.AppCompatDelegate

/**
 * Applies the chosen theme (light / dark / system) to the AppCompat night mode and starts the update check
 * ([Updates.start]).
 */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        applyTheme(Prefs.theme(this))
        Updates.start(this)
    }

    companion object {
        /**
         * Any value other than "light" or "dark", such as "system" or an unknown string, follows
         * the system setting.
         */
        fun applyTheme(t: String) = AppCompatDelegate.setDefaultNightMode(
            when (t) {
                "light" -> AppCompatDelegate.MODE_NIGHT_NO
                "dark" -> AppCompatDelegate.MODE_NIGHT_YES
                else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            }
        )
    }
}
