/*
 * Holds a HomeDetailScreen and a selector fixed at construction; a() runs the matching
 * HomeDetailScreen static method on the screen and returns its result. Every selector outside 0 to
 * 4 reaches HomeDetailScreen.m.
 */
package com.sysano.app;

public final class HomeDetailScreenGetter implements m4.a_2 {
    public final HomeDetailScreen screen;
    public final int kind;

    public HomeDetailScreenGetter(HomeDetailScreen screen, int kind) {
        this.screen = screen;
        this.kind = kind;
    }

    @Override
    public final Object a() {
        switch (kind) {
            case 0: return HomeDetailScreen.k(screen);
            case 1: return HomeDetailScreen.o(screen);
            case 2: return HomeDetailScreen.g(screen);
            case 3: return HomeDetailScreen.d(screen);
            case 4: return HomeDetailScreen.n(screen);
            default: return HomeDetailScreen.m(screen);
        }
    }
}
