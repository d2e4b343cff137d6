package sysano;

/**
 * Passed to Sysano.setListener; proxyEventListener implements it for Go-held objects.
 */
public interface EventListener {
	void onEvent(String kind);
}
