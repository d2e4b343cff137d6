/*
 * Runnable that carries a RemoteShares, a path and a RemoteShares.HomeShares; run passes the same
 * three to RemoteShares.j when the selector is 0 and to RemoteShares.z for any other value.
 */
package com.sysano.app;

public final class RemoteSharesRunnable implements Runnable {
    public final RemoteShares shares;
    public final String path;
    public final RemoteShares.HomeShares homeShares;
    public final int kind;

    public RemoteSharesRunnable(RemoteShares shares, String path, RemoteShares.HomeShares homeShares, int kind) {
        this.shares = shares; this.path = path; this.homeShares = homeShares;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (kind == 0)
            RemoteShares.j(shares, path, homeShares);
        else
            RemoteShares.z(shares, path, homeShares);
    }
}
