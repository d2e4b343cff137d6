/*
 * Binds a SharingScreen to a selector; a() returns the result of the SharingScreen static method
 * the selector names, with selectors outside 0 to 3 reaching SharingScreen.d.
 */
package com.sysano.app;

public final class SharingScreenGetter implements m4.a_2 {
    public final int kind;
    public final SharingScreen screen;

    public SharingScreenGetter(SharingScreen screen, int kind) {
        this.kind = kind;
        this.screen = screen;
    }

    @Override
    public final Object a() {
        switch (kind) {
            case 0: return SharingScreen.f(screen);
            case 1: return SharingScreen.i(screen);
            case 2: return SharingScreen.h(screen);
            case 3: return SharingScreen.j(screen);
            default: return SharingScreen.d(screen);
        }
    }
}
