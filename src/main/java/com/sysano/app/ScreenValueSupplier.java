package com.sysano.app;

/** h4.a_2 delegating to a static {@link Screen} member chosen by {@code variant}. */
public final class ScreenValueSupplier implements h4.a_2 {
    public final int variant;

    public final com.sysano.app.Screen screen;

    public ScreenValueSupplier(com.sysano.app.Screen screen, int variant) {
        this.variant = variant;
        this.screen = screen;
    }

    @Override
    public final Object a() {
        // Variant 0 runs batteryOpenSettings; any other value runs batteryLater, so an
        // out-of-range variant quietly picks the later option.
        switch (variant) {
            case 0:
                return com.sysano.app.Screen.batteryOpenSettings(screen);
            default:
                return com.sysano.app.Screen.batteryLater(screen);
        }
    }
}
