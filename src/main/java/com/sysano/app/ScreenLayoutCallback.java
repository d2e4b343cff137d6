package com.sysano.app;

import android.widget.LinearLayout;

/**
 * Runs one page builder, chosen by kind. screen must be an instance of the class that kind
 * selects, or the cast throws ClassCastException when the page is built.
 */
public final class ScreenLayoutCallback implements h4.l_2 {

    // Selects which screen's page builder runs
    public final int kind;

    public final Object screen;

    public ScreenLayoutCallback(int kind, Object screen) {
        this.kind = kind;
        this.screen = screen;
    }

    @Override
    public final Object c(Object object) {
        switch (kind) {
            case 0:
                return FolderScreen.buildPage((FolderScreen) this.screen, (LinearLayout) object);
            case 1:
                return HomeDetailScreen.buildPage((HomeDetailScreen) this.screen, (LinearLayout) object);
            case 2:
                return InboxScreen.buildPage((InboxScreen) this.screen, (LinearLayout) object);
            default:
                // The default branch takes kind 3 and every value not listed. Case order does not
                // matter in a Java switch.
                return TransfersScreen.fillTransfersPage((TransfersScreen) this.screen, (LinearLayout) object);
            case 4:
                return SettingsScreen.buildPage((SettingsScreen) this.screen, (LinearLayout) object);
            case 5:
                return SharingScreen.buildPage((SharingScreen) this.screen, (LinearLayout) object);
            case 6:
                return ThreadScreen.fillPage((ThreadScreen) this.screen, (LinearLayout) object);
        }
    }
}
