/*
 * Runs when PackageInstaller broadcasts a session result: reads the status (STATUS_FAILURE if
 * absent) and the optional confirmation Intent, then passes both with the application context to
 * Updates.onInstallResult.
 */
package com.sysano.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build

/**
 * Receives the PackageInstaller commit result and hands the status and any confirmation Intent
 * to [Updates].
 */
class UpdateResultReceiver : BroadcastReceiver() {
    @Suppress("DEPRECATION")
    override fun onReceive(context: Context, intent: Intent) {
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        // API 33 and above use the typed getParcelableExtra; older versions use the untyped
        // overload that the annotation allows.
        val confirm: Intent? = if (Build.VERSION.SDK_INT >= 33)
            intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
        else intent.getParcelableExtra(Intent.EXTRA_INTENT)
        Updates.onInstallResult(context.applicationContext, status, confirm)
    }
}
