/*
 * Defers one of five DevicesScreen actions until a() is called with the stored screen: finishing
 * or starting a search, enabling sharing, or opening pairing from the paired or LAN list.
 */
package com.sysano.app;

/** h4.a_2 delegating to a static {@link DevicesScreen} member chosen by {@code variant}. */
public final class DevicesValueSupplier implements h4.a_2 {
    public final int variant;

    public final com.sysano.app.DevicesScreen screen;

    public DevicesValueSupplier(com.sysano.app.DevicesScreen screen, int variant) {
        this.variant = variant;
        this.screen = screen;
    }

    @Override
    public final Object a() {
        // Variant 4 and every value outside 0 to 3 open pairing from the LAN list.
        switch (variant) {
            case 0:
                return com.sysano.app.DevicesScreen.onSearchDone(screen);
            case 1:
                return com.sysano.app.DevicesScreen.enableSharing(screen);
            case 2:
                return com.sysano.app.DevicesScreen.openPairingFromPaired(screen);
            case 3:
                return com.sysano.app.DevicesScreen.startSearch(screen);
            default:
                return com.sysano.app.DevicesScreen.openPairingFromLan(screen);
        }
    }
}
