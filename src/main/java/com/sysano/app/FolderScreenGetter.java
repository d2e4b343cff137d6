/*
 * Holds a FolderScreen and a selector chosen at construction; a() runs the FolderScreen static
 * method that the selector names on that screen and returns its result. Selectors above 5 or below
 * 0 go to FolderScreen.d.
 */
package com.sysano.app;

public final class FolderScreenGetter implements m4.a_2 {
    public final FolderScreen screen;
    public final int kind;

    public FolderScreenGetter(FolderScreen screen, int kind) {
        this.screen = screen;
        this.kind = kind;
    }

    @Override
    public final Object a() {
        switch (kind) {
            case 0: return FolderScreen.g(screen);
            case 1: return FolderScreen.h(screen);
            case 2: return FolderScreen.o(screen);
            case 3: return FolderScreen.i(screen);
            case 4: return FolderScreen.j(screen);
            case 5: return FolderScreen.m(screen);
            default: return FolderScreen.d(screen);
        }
    }
}
