/*
 * Binds a HomesScreen and a Home with a selector; a() passes both to HomesScreen.h for 0,
 * HomesScreen.e for 1 and HomesScreen.g for anything else, and returns that result.
 */
package com.sysano.app;

public final class HomesScreenHomeGetter implements m4.a_2 {
    public final HomesScreen screen;
    public final Home home;
    public final int kind;

    public HomesScreenHomeGetter(HomesScreen screen, Home home, int kind) {
        this.screen = screen;
        this.home = home;
        this.kind = kind;
    }

    @Override
    public final Object a() {
        switch (kind) {
            case 0: return HomesScreen.h(screen, home);
            case 1: return HomesScreen.e(screen, home);
            default: return HomesScreen.g(screen, home);
        }
    }
}
