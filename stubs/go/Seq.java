/*
 * Stand-in for gomobile's runtime class go.Seq, which the generated binding sysano/Sysano.java
 * calls. The real class loads the Go library (libgojni.so) and keeps Go objects alive while Java
 * holds them; here the Go core is the Robolectric shadow sysano.ShadowSysano, so there is no
 * library to load and no Go object to count.
 */
package go;

public final class Seq {
	private Seq() {}

	/** A Java wrapper of a Go object. */
	public interface Proxy {
		int incRefnum();
	}

	/** Loads the Go runtime in the real class; nothing to load here. */
	public static void touch() {}

	/** Keeps the Go object behind refnum alive; no Go objects exist here. */
	public static void incGoRef(int refnum, Proxy p) {}

	/** Ties the Go object's life to the wrapper's; no Go objects exist here. */
	public static void trackGoRef(int refnum, Proxy p) {}
}
