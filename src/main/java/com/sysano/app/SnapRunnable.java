/*
 * Runnable whose three constructors each fix the selector, so the argument types choose between
 * HostService.b, MainActivity.H and RemoteShares.h. The boolean is kept in its own field and
 * passed to each of them.
 */
package com.sysano.app;

import org.json.JSONObject;

public final class SnapRunnable implements Runnable {
    public final Object first;
    public final Object second;
    public final Object third;
    public final boolean flag;
    public final int kind;

    /**
     * Flag comes first here, third in the MainActivity constructor and last in the RemoteShares
     * one; run passes the values on in the same order each constructor took them.
     */
    public SnapRunnable(boolean flag, HostService first, String second, String third) {
        this.flag = flag;
        this.first = first; this.second = second; this.third = third;
        this.kind = 0;
    }

    public SnapRunnable(MainActivity first, MainActivity.Snap second, boolean flag, JSONObject third) {
        this.flag = flag;
        this.first = first; this.second = second; this.third = third;
        this.kind = 1;
    }

    /**
     * third stays untyped here and is passed to RemoteShares.h without a cast, unlike the other
     * two branches.
     */
    public SnapRunnable(RemoteShares first, String second, Object third, boolean flag) {
        this.flag = flag;
        this.first = first; this.second = second; this.third = third;
        this.kind = 2;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: HostService.b(flag, (HostService) first, (String) second, (String) third); return;
            case 1: MainActivity.H((MainActivity) first, (MainActivity.Snap) second, flag, (JSONObject) third); return;
            default: RemoteShares.h((RemoteShares) first, (String) second, third, flag); return;
        }
    }
}
