/*
 * Runnable that carries three values and a boolean into one of three deferred calls: starting the
 * host node, applying a snapshot to MainActivity, or applying a folder result in RemoteShares.
 * Each constructor fixes its variant and stores its arguments so that run can cast them back and
 * pass them on.
 */
package com.sysano.app;

import org.json.JSONObject;

/** Runnable passing three captured values and a flag to a static member of {@link HostService},
 *  {@link MainActivity} or {@link RemoteShares}; each constructor fixes the {@code variant}. */
public final class MultiActionTask implements Runnable {
    public final int variant;
    public final Object first;
    public final Object second;
    public final boolean flag;
    public final Object third;

    /**
     * Builds variant 1; the boolean is the wan flag, and the JSON object is passed on as the last
     * argument.
     */
    public MultiActionTask(com.sysano.app.MainActivity first,com.sysano.app.MainActivity.Snap host, boolean wan, JSONObject id) {
        this.variant = 1;
        this.first = first;
        this.second = host;
        this.flag = wan;
        this.third = id;
    }

    @Override
    public final void run() {
        switch (variant) {
            case 0: com.sysano.app.HostService.startHostNode(flag, (com.sysano.app.HostService) first, (String) second, (String) third); break;
            case 1: com.sysano.app.MainActivity.applySnap((com.sysano.app.MainActivity) first, (com.sysano.app.MainActivity.Snap) second, flag, (JSONObject) third); break;
            // third is passed uncast, so applyFolder receives it as a plain Object; the boolean
            // comes last here but first for variant 0.
            default: com.sysano.app.RemoteShares.applyFolder((com.sysano.app.RemoteShares) first, (String) second, third, flag); break;
        }
    }

    public MultiActionTask(final com.sysano.app.RemoteShares shares,String screen, Object snap, boolean fresh) {
        this.variant = 2;
        this.first = shares;
        this.second = screen;
        this.third = snap;
        this.flag = fresh;
    }

    /**
     * Builds variant 0, with the flag as the first argument both here and in the call that run
     * makes.
     */
    public MultiActionTask(boolean flag, com.sysano.app.HostService service, String text, String extra) {
        this.variant = 0;
        this.flag = flag;
        this.first = service;
        this.second = text;
        this.third = extra;
    }
}
