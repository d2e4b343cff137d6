/*
 * Implements HostCallbacks for the Go client: a multicast lock, notifications, opening URLs and a
 * blocking folder picker, plus helpers for all-files access and for turning tree Uris into paths.
 * Every callback reads the volatile activity and app fields and returns quietly when the context
 * it needs is null. pickFolder blocks its calling thread until picked() delivers the picker's
 * result through the shared pickLatch and pickResult.
 */
package com.sysano.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import sysano.HostCallbacks

/**
 * The Android-specific hooks handed to the Go client through the gomobile
 * [HostCallbacks] interface.
 */
object HostBridge : HostCallbacks {

    @Volatile var activity: MainActivity? = null
    @Volatile var app: Context? = null

  /** Hold a Wi-Fi multicast lock while on, so the OS does not filter out
   *  multicast traffic; released when off. Uses the app's (or else the
   *  activity's) WifiManager. */
    @Volatile private var mcLock: WifiManager.MulticastLock? = null
    fun multicast(on: Boolean) {
        // Prefers the application context. With neither context set, nothing happens.
        val c = app ?: activity ?: return
        try {
            if (on) {
                if (mcLock == null) {
                    val wm = c.applicationContext.getSystemService(WifiManager::class.java)
                    // Without reference counting, one release undoes any number of acquires.
                    mcLock = wm?.createMulticastLock("HomeHub:scan")?.apply { setReferenceCounted(false) }
                }
                mcLock?.acquire()
            } else {
                mcLock?.release()
            }
        } catch (e: Exception) { /* best-effort; multicast may just not be available */ }
    }

    /** Whether the app has all-files access (always true before Android 11). */
    fun hasAllFiles(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.R || Environment.isExternalStorageManager()

  /**
   * Show a notification. Posts through the application context on its own
   * channel, and stays silent if notifications were denied.
   */
  override fun notify(title: String, body: String) {
    // Needs only the application context, so it works without an activity.
    val c = app ?: return
    val nm = c.getSystemService(NotificationManager::class.java)
    // Creating a channel with an id that already exists does not add a second channel.
    nm.createNotificationChannel(
      NotificationChannel("sysano_msg", c.getString(R.string.notif_channel_pair), NotificationManager.IMPORTANCE_DEFAULT)
    )
    val open = PendingIntent.getActivity(
      c, 3, Intent(c, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE
    )
    val n = Notification.Builder(c, "sysano_msg")
      .setContentTitle(title)
      .setContentText(body)
      .setSmallIcon(R.drawable.ic_notification)
      .setContentIntent(open)
      .setAutoCancel(true)
      .build()
    try {
      // Ids fall in 10..100009 and repeat every 100 seconds. Two notifications posted in the same
      // millisecond share an id, so the later one replaces the earlier.
      nm.notify((System.currentTimeMillis() % 100000).toInt() + 10, n)
    } catch (e: SecurityException) {
        // POST_NOTIFICATIONS not granted (Android 13+) – stay silent.
    }
  }

  /** Open a URL in the system browser. */
  override fun openURL(url: String) {
    // Prefers the activity here, unlike notify. FLAG_ACTIVITY_NEW_TASK is required when starting
    // from an application context.
    val c = activity ?: app ?: return
    try {
      c.startActivity(
        Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      )
    } catch (e: Exception) {
      // No browser available / blocked: nothing more we can do from here.
    }
  }

  /** Block (on the calling worker thread) while the folder picker is shown, then
   *  return the picked path, or "" if nothing was picked within the timeout. */
  @Volatile private var pickLatch: CountDownLatch? = null
  @Volatile private var pickResult = ""

  @Throws(InterruptedException::class)
  override fun pickFolder(title: String): String {
    // Without an activity no picker can be shown, so the call returns "" at once.
    val a = activity ?: return ""
    val latch = CountDownLatch(1)
    // The result is reset and the latch published before the picker is posted, so a picked() that
    // arrives quickly finds this latch.
    pickResult = ""
    pickLatch = latch
    a.runOnUiThread { a.pickShareFolder() }
    // On timeout, await returns without a pick, and pickResult still holds "" unless picked() ran.
    latch.await(10, TimeUnit.MINUTES)
    pickLatch = null
    return pickResult
  }

  /** Hands over the picker's result and wakes a waiting [pickFolder]. */
  fun picked(path: String) { pickResult = path; pickLatch?.countDown() }

  /** Turn a folder tree Uri from the picker into a filesystem path: the picked
   *  folder for `primary:Pictures/Foo` is `<ext>/Pictures/Foo`, another volume's
   *  lives under `/storage/<volume>`. Null if the Uri is not a document tree. */
  fun treeToPath(uri: Uri): String? {
    // A Uri that is not a document tree makes getTreeDocumentId throw, which turns into null.
    val docId = try {
      DocumentsContract.getTreeDocumentId(uri)
    } catch (e: Exception) { return null }
    // For example, a docId of "1234-ABCD:Music" gives /storage/1234-ABCD/Music, and "primary:"
    // with nothing after the colon gives the external storage root itself.
    val type = docId.substringBefore(':')
    val rel = docId.substringAfter(':')
    @Suppress("DEPRECATION")
    val root = if (type.equals("primary", true)) Environment.getExternalStorageDirectory().absolutePath
        else "/storage/$type"  // SD card by its volume id
    return if (rel.isEmpty()) root else "$root/$rel"
  }
}
