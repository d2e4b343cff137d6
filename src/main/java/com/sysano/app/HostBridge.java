/*
 * Serves the native side's host callbacks: posting notifications, opening URLs and letting the
 * user pick a folder. The activity and application context sit in static volatile fields that the
 * app sets, and each callback quietly does nothing when the context it needs is null. pickFolder
 * blocks its caller on a latch after posting the picker to the UI thread, and picked() stores the
 * result and releases it. treeToPath turns a document tree URI into a storage path.
 */
package com.sysano.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;

import i4.d_2;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import sysano.HostCallbacks;

public final class HostBridge implements HostCallbacks {

	public static final HostBridge INSTANCE = new HostBridge();

	private static volatile MainActivity activity;

	private HostBridge() {}

	private static volatile Context app;

	private static volatile CountDownLatch pickLatch;
	/**
	 * An empty string means no folder was picked.
	 */
	private static volatile String pickResult = "";

	public final MainActivity getActivity() { return activity; }
	public final void setActivity(MainActivity value) { HostBridge.activity = value; }
	public final Context getApp() { return app; }
	public final void setApp(Context value) { HostBridge.app = value; }

	public final boolean hasAllFiles() {
		// Before API 30 there is no all-files permission to grant, so this counts as granted.
		return Build.VERSION.SDK_INT < 30 || Environment.isExternalStorageManager();
	}

	@Override
	public void notify(String title, String body) {
		d_2.e(title, "title");
		d_2.e(body, "body");
		Context ctx = app;
		if (ctx == null) return;
		NotificationManager nm = (NotificationManager) ctx.getSystemService(NotificationManager.class);
		// Creating a channel that already exists with the same id is allowed, so this runs on
		// every notification.
		nm.createNotificationChannel(new NotificationChannel("sysano_msg", ctx.getString(R.string.notif_channel_pair), NotificationManager.IMPORTANCE_DEFAULT));
		PendingIntent pi = PendingIntent.getActivity(ctx, 3, new Intent(ctx, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
		Notification n = new Notification.Builder(ctx, "sysano_msg").setContentTitle(title).setContentText(body).setSmallIcon(R.drawable.ic_notification).setContentIntent(pi).setAutoCancel(true).build();
		// Ids run from 10 to 100009, so a later notification can reuse an earlier id; a
		// SecurityException, such as a denied notification permission, drops the notification.
		try { nm.notify(10 + (int) (System.currentTimeMillis() % 100000), n); } catch (SecurityException ignored) {}
	}

	@Override
	public void openURL(String u) {
		d_2.e(u, "u");
		// The activity is preferred, and NEW_TASK lets the application context start the activity
		// as well.
		Context ctx = activity != null ? activity : app;
		if (ctx == null) return;
		try { ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(u)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); } catch (Exception ignored) {}
	}

	private static void launchFolderPicker(MainActivity activity) { activity.pickShareFolder(); }

	// Blocks the calling thread until the user picks a folder or ten minutes pass
	@Override
	public String pickFolder(String title) throws InterruptedException {
		d_2.e(title, "title");
		MainActivity act = activity;
		if (act == null) return "";
		CountDownLatch latch = new CountDownLatch(1);
		// The result is reset before the latch is published, so a path from an earlier pick is
		// never returned.
		pickResult = ""; pickLatch = latch;
		act.runOnUiThread(() -> launchFolderPicker(act));
		// If ten minutes pass, the wait ends and pickResult, still "" unless a pick arrived, is
		// returned.
		latch.await(10, TimeUnit.MINUTES);
		pickLatch = null; return pickResult;
	}

	public final String treeToPath(Uri uri) {
		d_2.e(uri, "uri");
		String id;
		// A URI that is not a document tree yields null.
		try { id = DocumentsContract.getTreeDocumentId(uri); } catch (Exception e) { return null; }
		d_2.b(id);
		String vol = p4.d_2.j0(id, ':'); String rel = p4.d_2.h0(id);
		// A "primary" volume, in any case, maps to the external storage directory; another volume
		// such as "SD1" with rel "Music" gives "/storage/SD1/Music".
		String root = vol.equalsIgnoreCase("primary") ? Environment.getExternalStorageDirectory().getAbsolutePath() : "/storage/" + vol;
		return rel.length() == 0 ? root : root + "/" + rel;
	}

	/**
	 * The path is stored before the count-down, so the waiting thread reads it.
	 */
	public final void picked(String path) { pickResult = path; CountDownLatch l2 = pickLatch; if (l2 != null) l2.countDown(); }
}
