package com.sysano.app;

public final class HomesScreenSupplier implements h4.a_2 {

    @Override
    public final Object a() {
        switch (kind) {
            case 0:
                return HomesScreen.openAddHomeFromPrimary(screen);
            case 1:
                return HomesScreen.openAddHomeFromEmpty(screen);
            // Kind 2 and any value other than 0 or 1 run the add-home action.
            default:
                return HomesScreen.addHomeAction(screen);
        }
    }

    // Selects which screen action runs
    public final int kind;

    public final HomesScreen screen;

    public HomesScreenSupplier(HomesScreen screen, int kind) {
        this.kind = kind;
        this.screen = screen;
    }
}
