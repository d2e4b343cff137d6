/*
 * Defers one of three screen actions that take three captured values until a() is called. Both
 * constructors keep the call order equal to their argument order. The three-argument one fixes
 * variant 1. The general one stores its second argument in third and its third in second, and the
 * switch reads them back in that order.
 */
package com.sysano.app;

/** h4.a_2 passing three captured values to a static screen member chosen by {@code variant}. */
public final class FolderHomesSupplier implements h4.a_2 {
    public final int variant;

    public final Object first;
    public final Object second;
    public final Object third;

    public FolderHomesSupplier(com.sysano.app.ShareRepository.Entry entry, com.sysano.app.FolderScreen screen, String name) {
        this.variant = 1;
        this.first = entry;
        this.second = screen;
        this.third = name;
    }

    @Override
    public final Object a() {
        switch (variant) {
            case 0:
                // For variant 0, the general constructor's second and third arguments arrive here,
                // in that order, as the two strings.
                return com.sysano.app.DevicesScreen.confirmRevoke((com.sysano.app.DevicesScreen) first,(String) third,(String) second);
            case 1:
                return com.sysano.app.FolderScreen.onEntryOpened((com.sysano.app.ShareRepository.Entry) first,(com.sysano.app.FolderScreen) second,(String) third);
            default:
                return com.sysano.app.HomesScreen.messageRowAction((com.sysano.app.Msg) first,(com.sysano.app.HomesScreen) third,(com.sysano.app.Home) second);
        }
    }

    public FolderHomesSupplier(Object first,Object second, Object third, int variant) {
        this.variant = variant;
        this.first = first;
        this.third = second;
        this.second = third;
    }
}
