/*
 * Defers a send on the captured ThreadScreen for the captured Home until a() is called. Variant 0
 * sends from the page, any other value sends from the actions, and a() returns the send call's
 * result.
 */
package com.sysano.app;

/** h4.a_2 delegating to a static {@link ThreadScreen} member chosen by {@code variant}. */
public final class ThreadValueSupplier implements h4.a_2 {
    public final int variant;
    public final com.sysano.app.ThreadScreen screen;
    public final com.sysano.app.Home home;

    public ThreadValueSupplier(com.sysano.app.ThreadScreen screen, com.sysano.app.Home home, int variant) {
        this.variant = variant;
        this.screen = screen;
        this.home = home;
    }

    @Override
    public final Object a() {
        switch (variant) {
            case 0:
                return com.sysano.app.ThreadScreen.sendFromPage(screen,home);
            default:
                return com.sysano.app.ThreadScreen.sendFromActions(screen,home);
        }
    }
}
