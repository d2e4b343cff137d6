package sysano;

import go.Seq;

public abstract class Sysano {
	
	static {
		// Seq.touch must run before _init so the Go runtime bindings are loaded before any native
		// call.
		Seq.touch();
		_init();
	}
	
	private Sysano() {} // uninstantiable
	
	// Calling this loads the class and runs the static initializer above.
	public static void touch() {}
	
	private static native void _init();
	/**
	 * This is a compile-time constant, so other classes inline its value and need recompiling when
	 * it changes.
	 */
	public static final String CoreVersion = "0.4.3";
	public static native boolean wanEnabled();
	public static native void setWANEnabled(boolean b);
	public static native void setLANAddrs(String s);
	public static native void setRelays(String s);
	public static native String startHost(String s, long n);
	public static native void stopHost();
	public static native boolean isRunning();
	public static native String hostInfo();
	public static native String newPairToken();
	public static native long pairTokenExpiresMs();
	public static native void clearPairToken();
	public static native boolean hostAppRunning();
	/**
	 * The callbacks object is handed to the Go side, which may call notify, pickFolder and openURL
	 * on it.
	 */
	public static native String hostAppStart(String s, long n, String s1, String s2, String s3, HostCallbacks c);
	public static native void hostAppStop();
	public static native String hostAppRole();
	public static native void hostAppSetWAN(boolean b, String s);
	public static native void hostAppSetLAN(String s, String s1);
	public static native String parsePairURI(String s);
	public static native String buildPairURI(String s, String s1);
	public static native String sanitizeFileName(String s);
	public static native String statusJSON();
	public static native String lastPairEvent();
	public static native void setPairListener(PairListener l);
	/**
	 * The listener receives onProgress(done, total) for this transfer.
	 */
	public static native long shareDownload(String s, String s1, String s2, String s3, String s4, TransferListener l);
	public static native void cancelShareOp(String s);
	public static native String clientPeerID();
	public static native String pair(String s, String s1, String s2);
	public static native String pairWithURI(String s, String s2);
	public static native void forgetKnownHost(String s);
	public static native boolean isPaired(String s);
	public static native String listPaired();
	public static native boolean removePaired(String s);
	public static native void setBootstrapPeers(String s);
	public static native void setListener(EventListener l);
	public static native void closeDevices();
	public static native String deviceOpen(String s, String s2, String s3, String s4, long n, boolean b);
	public static native void setDeviceTexts(String s);
	public static native void startClient();
	public static native void stopClient();
	public static native String connectByPeerID(String s);
	public static native String remoteInfo(String s);
	public static native String sendMessage(String s, String s1);
	public static native String remoteShares(String s);
	public static native String shareList(String s, String s1, String s2, String s3, String s4, String s5, long n);
	public static native String sendFile(String s, String s1);
	public static native String shareMkdir(String s, String s1, String s2, String s3);
	public static native byte[] shareThumb(String s, String s1, String s2, long n);
	/**
	 * The listener receives onProgress(done, total) for this upload.
	 */
	public static native String shareUpload(String s, String s1, String s2, String s3, String s4, String s5, boolean b, TransferListener l);
	public static native String deviceControl(String s, String s1, String s2);
	public static native void setClientDataDir(String s);
	public static native void setMaxFileSize(long n);
	public static native long maxFileSize();
	public static native long logCount();
	public static native String pollLog(long n);
	public static native void setTimeZone(String s, long n);
	
	/**
	 * Wraps a Go object known by refnum so Java can call onEvent on it.
	 */
	public static final class proxyEventListener implements Seq.Proxy, EventListener {
		private final int refnum;
		/**
		 * Adds a Go reference before returning the refnum, so the Go object stays alive while the
		 * number is in use.
		 */
		public final int incRefnum()       { Seq.incGoRef(refnum, this); return refnum; }
		/**
		 * Registers this wrapper with Seq so the Go reference is tracked for the lifetime of the
		 * wrapper.
		 */
		public proxyEventListener(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
		public native void onEvent(String kind);
	}
	
	/**
	 * Same refnum scheme as proxyEventListener. pickFolder declares no InterruptedException, which
	 * the interface allows.
	 */
	public static final class proxyHostCallbacks implements Seq.Proxy, HostCallbacks {
		private final int refnum;
		public final int incRefnum()       { Seq.incGoRef(refnum, this); return refnum; }
		public proxyHostCallbacks(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
		public native void notify(String s, String s1);
		public native String pickFolder(String s);
		public native void openURL(String s);
	}
	
	/**
	 * Same refnum scheme, wrapping a Go PairListener.
	 */
	public static final class proxyPairListener implements Seq.Proxy, PairListener {
		private final int refnum;
		public final int incRefnum()       { Seq.incGoRef(refnum, this); return refnum; }
		public proxyPairListener(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
		public native void onPaired(String name, String shares);
	}
	
	/**
	 * Same refnum scheme, wrapping a Go TransferListener.
	 */
	public static final class proxyTransferListener implements Seq.Proxy, TransferListener {
		private final int refnum;
		public final int incRefnum()       { Seq.incGoRef(refnum, this); return refnum; }
		public proxyTransferListener(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
		public native void onProgress(long done, long total);
	}
	
}
