package com.sysano.app;

/**
 * Runs one action for a home on the detail screen. Every action receives both the screen and the
 * home.
 */
public final class HomeDetailHomeSupplier implements h4.a_2 {

    @Override
    public final Object a() {
        switch (kind) {
            case 0:
                return HomeDetailScreen.pickFile2(screen, home);
            case 1:
                return HomeDetailScreen.sendMessage(screen, home);
            case 2:
                return HomeDetailScreen.renameHome(screen, home);
            // Kind 3 and any unlisted value confirm removal.
            default:
                return HomeDetailScreen.confirmRemove(screen, home);
        }
    }

    // Selects which home action runs
    public final int kind;

    public final HomeDetailScreen screen;

    public final Home home;

    public HomeDetailHomeSupplier(HomeDetailScreen screen, Home home, int kind) {
        this.kind = kind;
        this.screen = screen;
        this.home = home;
    }
}
