/*
 * Restarts the host foreground service after a boot or an app update, but only when the stored
 * flag says the host was on. Three checks run in order: the action filter, the host_on preference
 * and then the role. A START intent is sent only if all three pass.
 */
package com.sysano.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Autostart on boot or after an app update: when the host was left on (`host_on`) and the role is
 * "host" or not set yet, the foreground [HostService] is started again. A rejected start is only logged.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // LOCKED_BOOT_COMPLETED is accepted as well, so the service can restart before the user
        // first unlocks the device; any other action returns at once.
        if (intent.action !in setOf(
                Intent.ACTION_LOCKED_BOOT_COMPLETED, Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED
            )
        ) return
        // host_on defaults to false, so a device with no stored value never autostarts.
        val on = Store.prefs(context).getBoolean("host_on", false)
        Log.i("SysaNo", "BootReceiver ${intent.action} host_on=$on")
        if (!on) return
        val role = Prefs.role(context)
        if (role.isNotEmpty() && role != "host") return                                 // only the host role (or none yet) autostarts
        val svc = Intent(context, HostService::class.java).setAction(HostService.ACTION_START)
        try {
            // startForegroundService can throw when the platform refuses the start, and the catch
            // below keeps the receiver from crashing.
            context.startForegroundService(svc)
        } catch (e: Exception) {
            Log.e("SysaNo", "Autostart failed: $e")
        }
    }
}
