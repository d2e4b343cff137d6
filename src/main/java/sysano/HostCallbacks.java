package sysano;

/**
 * Passed to Sysano.hostAppStart; pickFolder may block and be interrupted.
 */
public interface HostCallbacks {
	void notify(String title, String body);
	String pickFolder(String title) throws InterruptedException;
	void openURL(String url);
}
