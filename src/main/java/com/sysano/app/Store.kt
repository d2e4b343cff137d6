/*
 * Keeps the node's preferences and files in device-protected storage, so they can be read before
 * the user first unlocks after a boot. prefs and dataDir both resolve through de, and migrate
 * moves older credential-encrypted state across once.
 */
package com.sysano.app

import android.content.Context
import android.content.SharedPreferences
import java.io.File

/** All on-disk state for the home node, kept in device-protected storage. */
object Store {
    private const val PREFS = "homenode"

    /** Storage that survives reboot and is readable before first unlock. */
    fun de(ctx: Context): Context =
        ctx.applicationContext.createDeviceProtectedStorageContext()

    fun dataDir(ctx: Context): File = de(ctx).filesDir

    fun prefs(ctx: Context): SharedPreferences =
        de(ctx).getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** One-time migration from credential-encrypted storage to
     *  device-protected storage, guarded by the `migrated_de` flag. */
    fun migrate(ctx: Context) {
        val device = de(ctx)
        // The flag lives in the destination prefs, so once it is set every later call returns at
        // once.
        if (device.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean("migrated_de", false)) return

        device.moveSharedPreferencesFrom(ctx.applicationContext, PREFS)

        val oldFiles = ctx.applicationContext.filesDir
        val newFiles = device.filesDir
        // Copy the key file only if the destination doesn't have one yet.
        File(oldFiles, "homenode.key")
            .takeIf { it.exists() && !File(newFiles, "homenode.key").exists() }
            ?.let { it.copyTo(File(newFiles, "homenode.key")) }
        // Copy received files over, skipping any already present.
        File(oldFiles, "received_files").listFiles()?.forEach { f ->
            val dst = File(newFiles, "received_files/${f.name}")
            if (!dst.exists()) { dst.parentFile?.mkdirs(); f.copyTo(dst) }
        }

        // The flag is written last. If a step above throws, it stays unset and the whole migration
        // runs again, and the existence checks stop copyTo from failing on files that were already
        // copied.
        device.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean("migrated_de", true).apply()
    }
}
