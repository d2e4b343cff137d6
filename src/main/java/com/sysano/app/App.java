/*
 * Sets the app-wide night mode from the saved theme when the process starts, then starts Updates.
 */
package com.sysano.app;

import android.app.Application;

import androidx.appcompat.app.AppCompatDelegate;

public final class App extends Application {
    public static final Companion Companion = new Companion();

    @Override
    public void onCreate() {
        super.onCreate();
        // The theme is applied in onCreate, before any activity of the process is created.
        Companion.applyTheme(Prefs.INSTANCE.theme(this));
        Updates.INSTANCE.start(this);
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * "light" and "dark" force a mode; any other value, including an empty one, follows the
         * system setting.
         */
        public final void applyTheme(final String t) {
            AppCompatDelegate.setDefaultNightMode(t.equals("light") ? AppCompatDelegate.MODE_NIGHT_NO :
                    t.equals("dark") ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        }
    }
}
