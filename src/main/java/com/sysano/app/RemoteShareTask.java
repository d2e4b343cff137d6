package com.sysano.app;

/** Runnable passing a share name and its {@link RemoteShares.HomeShares} to a static
 *  {@link RemoteShares} member chosen by {@code variant}. */
public final class RemoteShareTask implements Runnable {
    /**
     * No argument is checked, so a null store or share name reaches the RemoteShares call
     * unchanged.
     */
    public final com.sysano.app.RemoteShares shares;
    public final int variant;

    public final com.sysano.app.RemoteShares.HomeShares home;
    public final String shareName;

    public RemoteShareTask(com.sysano.app.RemoteShares shares,String share, com.sysano.app.RemoteShares.HomeShares store, int variant) {
        this.variant = variant;
        this.shares = shares;
        this.shareName = share;
        this.home = store;
    }

    @Override
    public final void run() {
        // Variant 0 calls storeHome; every other value, negatives included, falls through to
        // loadHome.
        switch (variant) {
            case 0:
                com.sysano.app.RemoteShares.storeHome(shares,shareName, home);
                break;
            default:
                com.sysano.app.RemoteShares.loadHome(shares,shareName, home);
                break;
        }
    }
}
