package com.sysano.app;

import android.widget.LinearLayout;

public final class HomesScreenFunction implements h4.l_2 {

    @Override
    public final Object c(Object object) {
        // Kind 0 expects a Home, and any other value expects the LinearLayout to fill.
        switch (kind) {
            case 0:
                return HomesScreen.homeSignature(screen, (Home) object);
            default:
                return HomesScreen.buildPage(screen, (LinearLayout) object);
        }
    }

    // Selects which callback runs
    public final int kind;

    public final HomesScreen screen;

    public HomesScreenFunction(HomesScreen screen, int kind) {
        this.kind = kind;
        this.screen = screen;
    }
}
