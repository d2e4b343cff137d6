/*
 * Defers one of five SharingScreen actions until a() is called with the stored screen: opening the
 * add-item or item sheet, showing a tab, or opening one of two developer tabs.
 */
package com.sysano.app;

/** h4.a_2 delegating to a static {@link SharingScreen} member chosen by {@code variant}. */
public final class SharingValueSupplier implements h4.a_2 {
    public final int variant;

    public final com.sysano.app.SharingScreen screen;

    public SharingValueSupplier(com.sysano.app.SharingScreen screen, int variant) {
        this.variant = variant;
        this.screen = screen;
    }

    @Override
    public final Object a() {
        switch (variant) {
            case 0:
                return com.sysano.app.SharingScreen.openAddItemSheet(screen);
            case 1:
                return com.sysano.app.SharingScreen.showTabSix(screen);
            case 2:
                return com.sysano.app.SharingScreen.openItemSheet(screen);
            case 3:
                return com.sysano.app.SharingScreen.openFirstDevTab(screen);
            // Variant 4 and any value outside 0 to 3 open the second developer tab.
            default:
                return com.sysano.app.SharingScreen.openSecondDevTab(screen);
        }
    }
}
