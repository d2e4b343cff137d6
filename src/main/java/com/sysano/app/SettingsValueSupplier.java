/*
 * Defers one of eleven SettingsScreen actions, mostly opening a tab, dialog or external page,
 * until a() is called with the stored screen, and returns whatever that action returns. The
 * variant is fixed at construction.
 */
package com.sysano.app;

/** h4.a_2 delegating to a static {@link SettingsScreen} member chosen by {@code variant}. */
public final class SettingsValueSupplier implements h4.a_2 {
    public final int variant;
    public final com.sysano.app.SettingsScreen screen;

    public SettingsValueSupplier(com.sysano.app.SettingsScreen screen, int variant) {
        this.variant = variant;
        this.screen = screen;
    }

    @Override
    public final Object a() {
        switch (variant) {
            case 0:
                return com.sysano.app.SettingsScreen.openDeveloperTab(screen);
            case 1:
                return com.sysano.app.SettingsScreen.openMaxSizeDialog(screen);
            case 2:
                return com.sysano.app.SettingsScreen.openHomeTab(screen);
            case 3:
                return com.sysano.app.SettingsScreen.openPrivacyPolicy(screen);
            case 4:
                return com.sysano.app.SettingsScreen.openDownloadPage(screen);
            case 5:
                return com.sysano.app.SettingsScreen.openRoleDialog(screen);
            case 6:
                return com.sysano.app.SettingsScreen.toggleTechOpen(screen);
            case 7:
                return com.sysano.app.SettingsScreen.openBatterySettings2(screen);
            case 8:
                return com.sysano.app.SettingsScreen.openDeviceNameDialog(screen);
            case 9:
                return com.sysano.app.SettingsScreen.openLanguageDialog(screen);
            // Variant 10 and any value below 0 or above 10 land here and open the theme dialog.
            default:
                return com.sysano.app.SettingsScreen.openThemeDialog(screen);
        }
    }
}
