/*
 * Holds a DevicesScreen and an integer selector; each call to a() picks one DevicesScreen static
 * method by that selector and returns its result.
 */
package com.sysano.app;

public final class DevicesScreenGetter implements m4.a_2 {
    public final DevicesScreen screen;
    public final int kind;

    public DevicesScreenGetter(DevicesScreen screen, int kind) {
        this.screen = screen;
        this.kind = kind;
    }

    @Override
    public final Object a() {
        switch (kind) {
            case 0: return DevicesScreen.i(screen);
            case 1: return DevicesScreen.h(screen);
            case 2: return DevicesScreen.k(screen);
            case 3: return DevicesScreen.g(screen);
            // Every selector outside 0 to 3, negatives included, falls through to this call.
            default: return DevicesScreen.l(screen);
        }
    }
}
