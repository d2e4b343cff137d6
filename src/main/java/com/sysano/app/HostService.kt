/*
 * Runs the native host node as a foreground service. onCreate gives the core the time zone, data
 * directory, pair listener and app context. Each start command then posts the foreground
 * notification, records host_on, takes wake, Wi-Fi and multicast locks, watches the network and
 * starts the node on a worker thread. The STOP action and onDestroy undo these steps. uiUrl and
 * lastError are volatile companion fields written by that worker thread, and pairing events arrive
 * through onPaired as a separate notification.
 */
package com.sysano.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import androidx.appcompat.app.AppCompatDelegate
import sysano.Sysano
import sysano.PairListener
import java.io.File
import java.util.Locale
import java.util.TimeZone

/**
 * Foreground service that runs the SysaNo host node.
 */
class HostService : Service(), PairListener {

    companion object {
        const val ACTION_START = "com.sysano.app.START"
        const val ACTION_STOP = "com.sysano.app.STOP"
        const val PORT = 4001L

        @Volatile var uiUrl: String? = null
        private const val CHANNEL_ID = "sysano_host"
        private const val NOTIF_ID = 1
        private const val PAIR_CHANNEL_ID = "sysano_pair"
        private const val PAIR_NOTIF_ID = 2
        const val ACTION_RESTART = "com.sysano.app.RESTART"
        @Volatile var lastError: String? = null
        // Starts and stops run on this one thread, in the order they were asked for.
        private val worker = java.util.concurrent.Executors.newSingleThreadExecutor()
    }

    // Set by the STOP action and onDestroy, so a start still running posts no notification after.
    @Volatile private var stopped = false

    private var wakeLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null
    private var mcLock: WifiManager.MulticastLock? = null
    private var netCb: ConnectivityManager.NetworkCallback? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Pass the local time zone and its offset in seconds to the native core.
        val tz = TimeZone.getDefault()
        // The offset is taken at the current instant, so daylight saving is included. For example,
        // 7200000 ms becomes 7200 seconds.
        Sysano.setTimeZone(tz.id, (tz.getOffset(System.currentTimeMillis()) / 1000).toLong())
        Sysano.setClientDataDir(Store.dataDir(this).absolutePath)
        Sysano.setPairListener(this)
        HostBridge.app = applicationContext
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            Store.prefs(this).edit().putBoolean("host_on", false).apply()
            uiUrl = null; stopped = true
            // Stop the node off the main thread, after any start that is still running.
            worker.execute { uiUrl = null; Sysano.hostAppStop() }
            Net.unwatch(this, netCb); netCb = null
            releaseLocks()
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            // START_NOT_STICKY keeps the system from recreating a service that was stopped on
            // purpose.
            return START_NOT_STICKY
        }
        // The foreground notification is posted first, before the locks, prefs reads and the node
        // start.
        startAsForeground(loc().getString(R.string.notif_host_starting))
        Store.prefs(this).edit().putBoolean("host_on", true).apply()
        acquireLocks()
        val dataDir = Store.dataDir(this).absolutePath
        // Converts megabytes to bytes in Long arithmetic. The default of 2048 gives 2147483648
        // bytes, which would overflow an Int.
        Sysano.setMaxFileSize(Store.prefs(this).getLong("max_file_mb", 2048L) * 1024 * 1024)
        val restart = intent != null && intent.action == ACTION_RESTART
        // A null intent, which Android delivers when it recreates a START_STICKY service, is
        // logged as "sticky-restart".
        val reason = intent?.getStringExtra("why") ?: intent?.action ?: "sticky-restart"
        // Repeated start commands reuse the one network callback instead of registering another.
        if (netCb == null) netCb = Net.watchNetwork(this)
        stopped = false
        worker.execute { startHostNode(restart, dataDir, reason) }
        return START_STICKY
    }

    private fun acquireLocks() {
        // Each lock is created and acquired at most once, so repeated start commands do not stack
        // acquisitions.
        if (wakeLock == null) {
            wakeLock = (getSystemService(POWER_SERVICE) as PowerManager)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SysaNo:host")
                .apply { acquire() }
        }
        if (wifiLock == null) {
            wifiLock = (applicationContext.getSystemService(WIFI_SERVICE) as WifiManager)
                .createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "SysaNo:wifi")
                .apply { acquire() }
        }
        if (mcLock == null) {
            mcLock = (applicationContext.getSystemService(WIFI_SERVICE) as WifiManager)
                .createMulticastLock("SysaNo:lan")
                .apply { setReferenceCounted(false); acquire() }
        }
    }

    private fun releaseLocks() {
        // isHeld is checked before release to avoid releasing an unheld lock. The fields are
        // nulled so acquireLocks creates fresh locks on the next start.
        wakeLock?.let { if (it.isHeld) it.release() }; wakeLock = null
        wifiLock?.let { if (it.isHeld) it.release() }; wifiLock = null
        mcLock?.let { if (it.isHeld) it.release() }; mcLock = null
    }

    /** Below Android 13, applies the app's chosen locale to a configuration context. */
    private fun loc(): Context {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            val locales = AppCompatDelegate.getApplicationLocales()
            val locale = if (locales.isEmpty) null else locales[0]
            // With no app locale chosen, the service's own context and system locale are used.
            if (locale != null) {
                val configuration = Configuration(resources.configuration)
                configuration.setLocale(locale)
                return createConfigurationContext(configuration)
            }
        }
        return this
    }

    private fun buildNotification(text: String): Notification {
        val nm = getSystemService(NotificationManager::class.java)
        // A channel is created on every build; Android ignores a repeated create for an existing
        // channel id apart from name and description updates.
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, loc().getString(R.string.notif_channel_host), NotificationManager.IMPORTANCE_LOW)
        )
        // Request code 0 keeps this PendingIntent separate from the pairing one (code 1), because
        // extras alone do not make PendingIntents distinct.
        val open = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("SysaNo")
            .setContentText(text)
            .setColor(getColor(R.color.hn_brand))
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(open)
            .setOngoing(true)
            .build()
    }

    private fun startAsForeground(text: String) {
        val onDone = buildNotification(text)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android Q on, the foreground start goes through this helper; older versions
            // call startForeground with NOTIF_ID directly.
            androidx.core.app.ServiceCompat.startForeground(this, NOTIF_ID, onDone, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIF_ID, onDone)
        }
    }

    private fun updateNotification(text: String) {
        // Posting again with NOTIF_ID replaces the text of the existing foreground notification.
        if (stopped) return
        getSystemService(NotificationManager::class.java).notify(NOTIF_ID, buildNotification(text))
    }

    override fun onPaired(peerID: String, name: String) {
        val lc = loc()
        // Notify when a new device pairs.
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(PAIR_CHANNEL_ID, lc.getString(R.string.notif_channel_pair), NotificationManager.IMPORTANCE_DEFAULT)
        )
        val open = PendingIntent.getActivity(
            this, 1,
            Intent(this, MainActivity::class.java).putExtra("role", "host"),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val n = Notification.Builder(this, PAIR_CHANNEL_ID)
            .setContentTitle(lc.getString(R.string.new_device_title))
            .setContentText(lc.getString(R.string.notif_new_device, name))
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        // A SecurityException from posting, such as a refused notification permission, is dropped
        // so it does not escape onPaired.
        try { nm.notify(PAIR_NOTIF_ID, n) } catch (e: SecurityException) {}
    }

    override fun onDestroy() {
        uiUrl = null; stopped = true
        // Stop the node off the main thread, after any start that is still running.
        worker.execute { uiUrl = null; Sysano.hostAppStop() }
        // Clearing the listener stops later pairing events from reaching this destroyed instance.
        Sysano.setPairListener(null)
        Net.unwatch(this, netCb); netCb = null
        releaseLocks()
        super.onDestroy()
    }

    /** Starts the host node; runs off the main thread. */
    private fun startHostNode(restart: Boolean, dataDir: String, reason: String) {
        try {
            // Reset at the start of every attempt, so lastError only ever describes the latest
            // start.
            lastError = null
            // The running node is stopped only for an explicit restart. Other start commands go
            // straight on to hostAppStart.
            if (restart && Sysano.hostAppRunning()) {
                // Stop the running node before starting it again.
                uiUrl = null
                Sysano.hostAppStop()
            }
            Net.applyConfig(this)
            val host = File(dataDir, "host").apply { mkdirs() }
            val lang = AppCompatDelegate.getApplicationLocales().let {
                // Only the language code is passed on, for example "de" from de-DE.
                if (it.isEmpty) Locale.getDefault() else it[0]!!
            }.language
            val version = try {
                packageManager.getPackageInfo(packageName, 0).versionName.orEmpty()
            } catch (e: Exception) { "" }
            uiUrl = Sysano.hostAppStart(
                host.absolutePath, PORT, lang, Prefs.deviceName(this), version,
                HostBridge
            )
            Log.i("SysaNo", "Host running ($reason): $uiUrl")
            val onDone = loc().getString(R.string.notif_host_running)
            updateNotification(onDone)
        } catch (e: Exception) {
            lastError = e.message
            Log.e("SysaNo", "Host start failed: $e")
            val onError = loc().getString(R.string.notif_host_failed, e.message)
            updateNotification(onError)
        }
    }
}
