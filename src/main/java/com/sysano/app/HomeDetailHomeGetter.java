/*
 * Binds a HomeDetailScreen and a Home with a selector; a() passes both to one of four
 * HomeDetailScreen static methods and returns its result. Selectors above 2 or below 0 go to
 * HomeDetailScreen.f.
 */
package com.sysano.app;

public final class HomeDetailHomeGetter implements m4.a_2 {
    public final HomeDetailScreen screen;
    public final Home home;
    public final int kind;

    public HomeDetailHomeGetter(HomeDetailScreen screen, Home home, int kind) {
        this.screen = screen;
        this.home = home;
        this.kind = kind;
    }

    @Override
    public final Object a() {
        switch (kind) {
            case 0: return HomeDetailScreen.e(screen, home);
            case 1: return HomeDetailScreen.i(screen, home);
            case 2: return HomeDetailScreen.j(screen, home);
            default: return HomeDetailScreen.f(screen, home);
        }
    }
}
