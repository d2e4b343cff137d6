/*
 * Exposes a native Go library as static methods covering host control, pairing, client
 * connections, remote shares, file transfers, devices and log polling. Loading the class runs
 * Seq.touch and then _init. Callbacks cross in both directions. Java objects that implement the
 * listener interfaces are passed into native calls. The nested proxy classes wrap Go-held
 * implementations, each identified by a refnum that Seq tracks, so Java code can call into them.
 */
package sysano;

import go.Seq;

public abstract class Sysano {
	
	static {
		// Seq is loaded first so its static setup has run before _init calls into native code.
		Seq.touch();
		_init();
	}
	
	private Sysano() {} // uninstantiable
	
	// Calling this loads the class and runs the static initializer above.
	public static void touch() {}
	
	private static native void _init();
	public static final String CoreVersion = "0.4.3";
	public static native boolean wanEnabled();
	public static native void setWANEnabled(boolean enabled);
	public static native void setLANAddrs(String addrs);
	public static native void setRelays(String relays);
	public static native String startHost(String s, long n);
	public static native void stopHost();
	public static native boolean isRunning();
	public static native String hostInfo();
	public static native String newPairToken();
	public static native long pairTokenExpiresMs();
	public static native void clearPairToken();
	public static native boolean hostAppRunning();
	/**
	 * The callbacks object goes to native code, which can call notify, pickFolder and openURL on
	 * it while the host app runs.
	 */
	public static native String hostAppStart(String dir, long port, String lang, String name, String version, HostCallbacks callbacks);
	public static native void hostAppStop();
	public static native String hostAppRole();
	public static native void hostAppSetWAN(boolean enabled, String relays);
	public static native void hostAppSetLAN(String lanIps, String listenAddrs);
	public static native String parsePairURI(String link);
	public static native String buildPairURI(String token, String addrs);
	public static native String sanitizeFileName(String name);
	public static native String statusJSON();
	public static native String lastPairEvent();
	public static native void setPairListener(PairListener listener);
	/**
	 * The listener receives onProgress(done, total) during the download. cancelShareOp takes an
	 * opId string of the same kind as the one passed here.
	 */
	public static native long shareDownload(String homeId, String shareId, String path, String dest, String opId, TransferListener listener);
	public static native void cancelShareOp(String opId);
	public static native String clientPeerID();
	public static native String pair(String s, String s1, String s2);
	public static native String pairWithURI(String link, String myName);
	public static native void forgetKnownHost(String peerId);
	public static native boolean isPaired(String peerId);
	public static native String listPaired();
	public static native boolean removePaired(String peerId);
	public static native void setBootstrapPeers(String peers);
	public static native void setListener(EventListener listener);
	public static native void closeDevices();
	public static native String deviceOpen(String homeId, String shareId, String mode, String path, long port, boolean tls);
	public static native void setDeviceTexts(String texts);
	public static native void startClient();
	public static native void stopClient();
	public static native String connectByPeerID(String peerId);
	public static native String remoteInfo(String homeId);
	public static native String sendMessage(String homeId, String text);
	public static native String remoteShares(String homeId);
	public static native String shareList(String homeId, String shareId, String path, String cursor, String sort, String query, long pageSize);
	public static native String sendFile(String homeId, String path);
	public static native String shareMkdir(String homeId, String shareId, String dir, String name);
	public static native byte[] shareThumb(String homeId, String shareId, String path, long size);
	/**
	 * Same listener and opId pattern as shareDownload, plus an overwrite flag, but the result is a
	 * String rather than a long.
	 */
	public static native String shareUpload(String homeId, String shareId, String dir, String name, String src, String opId, boolean overwrite, TransferListener listener);
	public static native String deviceControl(String homeId, String shareId, String body);
	public static native void setClientDataDir(String dir);
	public static native void setMaxFileSize(long bytes);
	public static native long maxFileSize();
	public static native long logCount();
	public static native String pollLog(long from);
	public static native void setTimeZone(String zoneId, long offsetSeconds);
	
	/**
	 * Java face of a Go-held EventListener. The constructor registers this object under refnum
	 * with Seq.trackGoRef. incRefnum adds a Go reference before returning the number, so native
	 * code can receive it. onEvent runs in native code.
	 */
	public static final class proxyEventListener implements Seq.Proxy, EventListener {
		private final int refnum;
		public final int incRefnum()       { Seq.incGoRef(refnum, this); return refnum; }
		public proxyEventListener(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
		public native void onEvent(String kind);
	}
	
	/**
	 * Same refnum scheme as proxyEventListener, for a Go-held HostCallbacks.
	 */
	public static final class proxyHostCallbacks implements Seq.Proxy, HostCallbacks {
		private final int refnum;
		public final int incRefnum()       { Seq.incGoRef(refnum, this); return refnum; }
		public proxyHostCallbacks(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
		public native void notify(String title, String body);
		/**
		 * Omits the interface's InterruptedException, which Java allows for an implementing
		 * method.
		 */
		public native String pickFolder(String title);
		public native void openURL(String url);
	}
	
	/**
	 * Same refnum scheme, for a Go-held PairListener passed to native code.
	 */
	public static final class proxyPairListener implements Seq.Proxy, PairListener {
		private final int refnum;
		public final int incRefnum()       { Seq.incGoRef(refnum, this); return refnum; }
		public proxyPairListener(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
		public native void onPaired(String peerID, String name);
	}
	
	/**
	 * Same refnum scheme, for a Go-held TransferListener.
	 */
	public static final class proxyTransferListener implements Seq.Proxy, TransferListener {
		private final int refnum;
		public final int incRefnum()       { Seq.incGoRef(refnum, this); return refnum; }
		public proxyTransferListener(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
		public native void onProgress(long done, long total);
	}
	
}
