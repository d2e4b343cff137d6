/*
 * Restarts the host foreground service after boot, a direct-boot start or an app update, but only
 * when the saved host_on flag is true and the role is empty or "host". Other actions are ignored,
 * and each decision is logged.
 */
package com.sysano.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public final class BootReceiver extends BroadcastReceiver {

    /**
     * LOCKED_BOOT_COMPLETED arrives before the user first unlocks, BOOT_COMPLETED after it, and
     * MY_PACKAGE_REPLACED after an app update.
     */
    private final Set<String> allowed =
            new LinkedHashSet<>(Arrays.asList(
                    "android.intent.action.LOCKED_BOOT_COMPLETED",
                    "android.intent.action.BOOT_COMPLETED",
                    "android.intent.action.MY_PACKAGE_REPLACED"));

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // A null action is not in the set, so it is ignored too.
        if (!allowed.contains(intent.getAction())) return;
        final boolean on = Store.INSTANCE.prefs(context).getBoolean("host_on", false);
        Log.i("SysaNo", "BootReceiver " + intent.getAction() + " host_on=" + on);
        if (!on) return;
        final String role = Prefs.INSTANCE.role(context);
        // An empty role is treated the same as "host".
        if (!role.isEmpty() && !role.equals("host")) return;
        final Intent i =
                new Intent(context, HostService.class).setAction("com.sysano.app.START");
        try {
            // A failure to start the service is logged rather than rethrown, so onReceive still
            // returns normally.
            context.startForegroundService(i);
        } catch (final Exception e) {
            Log.e("SysaNo", "Autostart failed: " + e);
        }
    }
}
