/*
 * Holds a Screen and a selector; a() returns Screen.a(screen) for selector 0 and Screen.c(screen)
 * for every other value.
 */
package com.sysano.app;

public final class ScreenGetter implements m4.a_2 {
    public final Screen screen;
    public final int kind;

    public ScreenGetter(Screen screen, int kind) {
        this.screen = screen;
        this.kind = kind;
    }

    @Override
    public final Object a() {
        return kind == 0 ? Screen.a(screen) : Screen.c(screen);
    }
}
