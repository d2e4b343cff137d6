/*
 * Stand-in for the app's Go core (gomobile's libgojni.so behind sysano/Sysano.java), which cannot
 * be had here: a Robolectric shadow of sysano.Sysano, registered in robolectric.properties.
 */
package sysano;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = Sysano.class, isInAndroidSdk = false)
public class ShadowSysano {
	/** Keeps the binding's static initializer from loading the Go library. */
	@Implementation
	protected static void __staticInitializer__() {}
}
