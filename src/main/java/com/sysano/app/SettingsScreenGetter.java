/*
 * Holds a SettingsScreen and a selector fixed at construction; a() runs one of eleven
 * SettingsScreen static methods on that screen and returns its result.
 */
package com.sysano.app;

public final class SettingsScreenGetter implements m4.a_2 {
    public final SettingsScreen screen;
    public final int kind;

    public SettingsScreenGetter(SettingsScreen screen, int kind) {
        this.screen = screen;
        this.kind = kind;
    }

    @Override
    public final Object a() {
        switch (kind) {
            case 0: return SettingsScreen.f(screen);
            case 1: return SettingsScreen.j(screen);
            case 2: return SettingsScreen.g(screen);
            case 3: return SettingsScreen.i(screen);
            case 4: return SettingsScreen.n(screen);
            case 5: return SettingsScreen.m(screen);
            case 6: return SettingsScreen.p(screen);
            case 7: return SettingsScreen.h(screen);
            case 8: return SettingsScreen.k(screen);
            case 9: return SettingsScreen.o(screen);
            // Every selector from 10 upward, and any negative one, reaches SettingsScreen.e.
            default: return SettingsScreen.e(screen);
        }
    }
}
