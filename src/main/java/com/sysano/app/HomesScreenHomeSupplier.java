package com.sysano.app;

public final class HomesScreenHomeSupplier implements h4.a_2 {

    @Override
    public final Object a() {
        switch (kind) {
            case 0:
                return HomesScreen.openHomeDetail(screen, home);
            case 1:
                return HomesScreen.pickFileAction(screen, home);
            // Kind 2 and any value other than 0 or 1 open the detail tab for the bound home.
            default:
                return HomesScreen.openHomeDetailTab(screen, home);
        }
    }

    // Selects which home action runs
    public final int kind;

    public final HomesScreen screen;

    public final Home home;

    public HomesScreenHomeSupplier(HomesScreen screen, Home home, int kind) {
        this.kind = kind;
        this.screen = screen;
        this.home = home;
    }
}
