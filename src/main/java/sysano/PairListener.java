package sysano;

/**
 * Passed to Sysano.setPairListener to receive pairing results.
 */
public interface PairListener {
	void onPaired(String peerID, String name);
}
