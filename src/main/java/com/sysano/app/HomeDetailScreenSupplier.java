package com.sysano.app;

/**
 * Runs one HomeDetailScreen action on the bound screen, chosen by kind.
 */
public final class HomeDetailScreenSupplier implements h4.a_2 {

    @Override
    public final Object a() {
        switch (kind) {
            case 0:
                return HomeDetailScreen.toggleTech(screen);
            case 1:
                return HomeDetailScreen.openThread(screen);
            case 2:
                return HomeDetailScreen.checkConnection(screen);
            case 3:
                return HomeDetailScreen.copyHomeId(screen);
            case 4:
                return HomeDetailScreen.refreshShares(screen);
            // Kind 5 and any value outside 0-4 retry loading shares.
            default:
                return HomeDetailScreen.retryShares(screen);
        }
    }

    // Selects which screen action runs
    public final int kind;

    public final HomeDetailScreen screen;

    public HomeDetailScreenSupplier(HomeDetailScreen screen, int kind) {
        this.kind = kind;
        this.screen = screen;
    }
}
