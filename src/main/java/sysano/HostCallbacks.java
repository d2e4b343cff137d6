package sysano;

/**
 * Passed to Sysano.hostAppStart; pickFolder may block and be interrupted.
 */
public interface HostCallbacks {
	void notify(String s, String s1);
	String pickFolder(String s) throws InterruptedException;
	void openURL(String s);
}
