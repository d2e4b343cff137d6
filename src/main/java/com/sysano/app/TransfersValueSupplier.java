/*
 * Defers one of four actions on a single transfer until a() is called with the stored transfer and
 * screen: cancelling, opening or downloading, restarting, or retrying. The two-argument
 * constructor takes the transfer first and always builds the open-or-download case. The general
 * one takes the screen first and an explicit variant, where 3 and any unknown value mean retry.
 */
package com.sysano.app;

/** h4.a_2 delegating to a static {@link TransfersScreen} member chosen by {@code variant}. */
public final class TransfersValueSupplier implements h4.a_2 {
    public final int variant;

    public final com.sysano.app.Transfer transfer;
    public final com.sysano.app.TransfersScreen screen;

    public TransfersValueSupplier(com.sysano.app.Transfer transfer, com.sysano.app.TransfersScreen screen) {
        this.variant = 1;
        this.transfer = transfer;
        this.screen = screen;
    }

    @Override
    public final Object a() {
        switch (variant) {
            case 0:
                return com.sysano.app.TransfersScreen.cancelTransfer(transfer,screen);
            case 1:
                return com.sysano.app.TransfersScreen.openOrDownload(transfer,screen);
            case 2:
                return com.sysano.app.TransfersScreen.restartTransfer(transfer,screen);
            default:
                return com.sysano.app.TransfersScreen.retryTransfer(transfer,screen);
        }
    }

    /**
     * Argument order is screen then transfer, the reverse of the constructor above.
     */
    public TransfersValueSupplier(com.sysano.app.TransfersScreen screen,com.sysano.app.Transfer transfer, int variant) {
        this.variant = variant;
        this.screen = screen;
        this.transfer = transfer;
    }
}
