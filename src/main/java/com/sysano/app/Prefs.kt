/*
 * Reads and writes a few device settings through Store.prefs: the display name, the host or remote
 * role, and the theme mode.
 */
package com.sysano.app

import android.content.Context
import android.os.Build

object Prefs {
    /** The persisted device name, or a model-derived default. */
    fun deviceName(ctx: Context): String =
        Store.prefs(ctx).getString("device_name", null)?.takeIf { it.isNotBlank() }
            ?: (Build.MANUFACTURER.replaceFirstChar { it.uppercase() } + " " + Build.MODEL).trim()

    /** Device role: "host" or "remote"; "" until one has been chosen.
     *  With no "role" string, it is derived from the legacy "host" boolean and cached. */
    fun role(ctx: Context): String {
        val p = Store.prefs(ctx)
        return p.getString("role", null) ?: when {
            // This return leaves the function directly, so the empty role is not cached and the
            // chooser is shown again next time.
            !p.contains("host") -> return ""          // first run: no host boolean yet — chooser not taken
            p.getBoolean("host", false) -> "host"
            else -> "remote"
        }.also { p.edit().putString("role", it).apply() }   // cache the derived value
    }

    fun setRole(ctx: Context, r: String) {
        // Both keys are written so the older boolean stays in step; any role other than "host"
        // stores false.
        Store.prefs(ctx).edit().putString("role", r).putBoolean("host", r == "host").apply()
    }

    /** User theme mode. Default "system". */
    fun theme(ctx: Context): String = Store.prefs(ctx).getString("theme", "system") ?: "system"
}
